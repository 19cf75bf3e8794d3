/*
 * Sends one POST request to the API and keeps the outcome on the instance. The body is either the
 * raw data string or a zip archive holding the data plus a private-key entry. Callers construct
 * it, optionally call compress, call sendRequest, then read isSuccessful, getResponseCode and
 * getResponse. A separate static method replaces the JVM's default HTTPS socket factory with one
 * that trusts the platform CAs and, as a fallback, any CA certificates listed in cacert.pem in the
 * plugin data folder.
 */
package net.galnerex.plugin;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Communicator {

    private String action;
    private String data;
    /**
     * Becomes true only after a response body has been fully read, whatever the HTTP status was.
     */
    private boolean success = false;
    /**
     * Stays 0 until a response body has been read.
     */
    private int responseCode = 0;
    /**
     * Stays null when sendRequest fails before it starts reading a body; callers treat null or
     * empty as a failed exchange.
     */
    private String response = null;
    private boolean compress = false;
    /**
     * Only sent when compress has been called; it becomes the second zip entry.
     */
    private String privateKey = "";

    public Communicator(String action, String data) {
        this.action = action;
        this.data = data;
    }

    /**
     * Affects every HttpsURLConnection opened later in the JVM, not just this class. Any exception
     * during setup is swallowed and the existing default factory stays in place.
     */
    public static void disableCertificateValidation() {
        // Install a trust manager that accepts the platform CAs and the bundled CA certificates
        try {
            // A null keystore makes the factory use the JVM's default trust store.
            final X509TrustManager platform = trustManagerFor(null);
            KeyStore bundledStore = loadBundledCertificates();
            // Null when the plugin instance is unset, the file is missing or it fails to load; the
            // combined manager then behaves like the platform one alone.
            final X509TrustManager bundled = bundledStore == null ? null : trustManagerFor(bundledStore);

            TrustManager[] trustManagers = new TrustManager[]{new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        // Returns both issuer lists joined, platform first; for example, 140
                        // platform issuers and 2 bundled ones give an array of 152.
                        X509Certificate[] first = platform.getAcceptedIssuers();
                        if (bundled == null) {
                            return first;
                        }
                        X509Certificate[] second = bundled.getAcceptedIssuers();
                        X509Certificate[] all = new X509Certificate[first.length + second.length];
                        System.arraycopy(first, 0, all, 0, first.length);
                        System.arraycopy(second, 0, all, first.length, second.length);
                        return all;
                    }

                    // Client certificates are checked against the platform store only.
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        platform.checkClientTrusted(certs, authType);
                    }

                    // A server chain passes if either store accepts it. When both reject it, the
                    // exception thrown is the one from the bundled store.
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                            platform.checkServerTrusted(certs, authType);
                        } catch (CertificateException e) {
                            if (bundled == null) {
                                throw e;
                            }
                            bundled.checkServerTrusted(certs, authType);
                        }
                    }
                }};

            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is presented.
            sc.init(null, trustManagers, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
        }
    }

    /**
     * Returns the first X509TrustManager the factory yields. It throws if there is none, which the
     * caller's catch then swallows.
     */
    private static X509TrustManager trustManagerFor(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    private static KeyStore loadBundledCertificates() {
        if (Galnerex.instance == null) {
            return null;
        }
        File file = new File(Galnerex.instance.getDataFolder(), "cacert.pem");
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with nulls creates an empty keystore, which must exist before entries can be
            // added.
            ks.load(null, null);
            int i = 0;
            // Each certificate in the PEM file gets a sequential alias: cacert-0, cacert-1, and so
            // on.
            for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                ks.setCertificateEntry("cacert-" + i++, cert);
            }
            return ks;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSuccessful() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    /**
     * Never throws. Every exception is printed, success stays false and the connection is always
     * disconnected.
     */
    public void sendRequest() {
        // Sets a JVM-wide system property before the connection is opened.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1,SSLv3");

        HttpURLConnection c = null;
        try {
            // API_URL is set in onEnable and ends with a slash, so an action such as server/poll
            // is appended directly.
            URL url = new URL(Galnerex.API_URL + action);

            c = (HttpURLConnection) url.openConnection();

            c.setRequestMethod("POST");
            c.setConnectTimeout(Galnerex.CONNECTION_TIMEOUT);
            c.setDoOutput(true);
            c.setDoInput(true);
            c.setUseCaches(false);
            // Redirects are not followed, so a 3xx reply is read from the error stream.
            c.setInstanceFollowRedirects(false);
            c.setAllowUserInteraction(false);

            if (compress) {
                c.setRequestProperty("Content-Type", "application/zip");
            } else {
                c.setRequestProperty("Content-Type", "application/json");
            }

            c.setRequestProperty("Content-Length", "" + data.getBytes().length);

            c.connect();

            // Two zip entries, data.json and privateKey.json. Closing the zip stream finishes the
            // archive and the request body.
            if (compress) {
                try {
                    ZipOutputStream zos = new ZipOutputStream(c.getOutputStream());
                    zos.putNextEntry(new ZipEntry("data.json"));
                    zos.write(data.getBytes());
                    zos.putNextEntry(new ZipEntry("privateKey.json"));
                    zos.write(privateKey.getBytes());
                    zos.closeEntry();
                    zos.close();
                } catch (Exception e) {
                    System.out.println("Unable to zip data: " + e.getMessage());
                    // Rethrown so the outer catch leaves success false.
                    throw e;
                }
            } else {
                DataOutputStream dos = new DataOutputStream(c.getOutputStream());
                // writeBytes writes only the low eight bits of each char.
                dos.writeBytes(data);
                dos.flush();
                dos.close();
            }

            // Any status other than 200 reads the error stream. If that stream is null, the reader
            // constructor throws before response is set, so response stays null.
            InputStream is = (c.getResponseCode() == HttpURLConnection.HTTP_OK) ? c.getInputStream() : c.getErrorStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            String line;
            response = "";

            // Lines are concatenated without separators, so newlines in the body are dropped.
            for (line = br.readLine(); line != null; line = br.readLine()) {
                response += line;
            }
            responseCode = c.getResponseCode();
            success = true;
            if (is != null) {
                is.close();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }

    /**
     * Must be called before sendRequest. It switches the body to zip format and stores the key for
     * the second entry.
     */
    public void compress(String privateKey) {
        this.privateKey = privateKey;
        compress = true;
    }
}
