package net.galnerex.plugin.util;

import java.io.File;
import java.net.URISyntaxException;

public class PluginUtil {

    /**
     * Gets the jar the plugin was loaded from.
     *
     * @return File - The plugin jar
     */
    public static File getJarFile() {
        try {
            return new File(PluginUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
