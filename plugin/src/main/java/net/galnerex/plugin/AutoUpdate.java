package net.galnerex.plugin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AutoUpdate {

    private Galnerex plugin;

    public AutoUpdate(Galnerex plugin) {
        this.plugin = plugin;
    }

    /**
     * Downloads an update and writes it to path, only when its MD5 matches the checksum.
     *
     * @param url      - Where the update is downloaded from
     * @param path     - Where the update is written
     * @param checksum - MD5 hex digest of the update
     * @return boolean - Was the update written?
     */
    public boolean updatePlugin(String url, String path, String checksum) {
        try {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(Galnerex.CONNECTION_TIMEOUT);
            c.setReadTimeout(Galnerex.CONNECTION_TIMEOUT);
            byte[] data;
            try (InputStream in = c.getInputStream()) {
                data = ByteStreams.toByteArray(in);
            }
            String md5 = BaseEncoding.base16().lowerCase().encode(MessageDigest.getInstance("MD5").digest(data));
            if (!md5.equalsIgnoreCase(checksum)) {
                System.out.println("[Galnerex] Update checksum mismatch: expected " + checksum + ", downloaded " + md5);
                return false;
            }
            File file = new File(path);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
            return true;
        } catch (IOException | NoSuchAlgorithmException ex) {
            System.out.println("[Galnerex] Failed to download the update: " + ex.getMessage());
            return false;
        }
    }
}
