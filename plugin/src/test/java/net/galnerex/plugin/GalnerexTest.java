/*
 * Checks start-up and network plumbing: the files a first start writes, how an older config is
 * completed, and which certificates are trusted with verification off. It also checks when raw
 * answers reach galnerex.log and which plugin a joining player's protocol version comes from.
 * Settings land in static fields of Galnerex, which the tests read right after start.
 */
package net.galnerex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class GalnerexTest extends PluginTest {

    @Test
    void firstStartWritesTheDefaultConfigAndTheCertificates() throws Exception {
        // enable() without start() writes no config.yml first, so this is a first start.
        enable();
        assertTrue(output().contains("Galnerex enabled"));
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        assertEquals("", config.getString("serverKey"));
        assertEquals(120, config.getInt("pollFrequency"));
        assertTrue(new String(Files.readAllBytes(dataFile("cacert.pem").toPath()), StandardCharsets.US_ASCII).startsWith("-----BEGIN CERTIFICATE-----"));
        assertEquals("https://api.service.example/", Galnerex.API_URL);
    }

    @Test
    void startCompletesAnOlderConfigRegistersAndSchedules() throws Exception {
        startLinked();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile("config.yml"));
        // startLinked writes no autoUpdate or updateAttempts, so these come back filled with their
        // defaults.
        assertTrue(config.getBoolean("autoUpdate"));
        assertEquals(3, config.getInt("updateAttempts"));
        assertEquals("http://api.service.example/", Galnerex.API_URL);
        // connectionTimeout 5 in config.yml becomes 5000, seconds times 1000, the milliseconds
        // that URLConnection timeouts take.
        assertEquals(5000, Galnerex.CONNECTION_TIMEOUT);
        server.join("Alice", "203.0.113.7", 340);
        assertEquals(1, plugin.getPlayerHandler().getPlayers().size());
        // One tick runs the first poll, which fills the updater with the service's 1.3.0.
        ticks(1);
        assertEquals("1.3.0", plugin.getUpdater().version);
    }

    @Test
    void disabledVerificationTrustsTheBundledCertificates() throws Exception {
        startLinked("disableSSLVerification: true");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        String store = root + "/local.p12";
        // keytool makes a self-signed RSA key for localhost, with a matching subject alternative
        // name so host name checks pass; exit code 0 means success.
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-alias", "local", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore", store, "-storepass", "secret")
                .inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try {
            String url = "https://localhost:" + https.getAddress().getPort() + "/";
            // The new certificate is in neither the platform's trust store nor cacert.pem yet, so
            // this call must fail.
            assertFalse(plugin.testURL(url), "a certificate neither the platform nor the bundle holds");
            // -rfc exports the certificate as PEM over cacert.pem, replacing the bundle.
            assertEquals(0, new ProcessBuilder(keytool, "-exportcert", "-rfc", "-alias", "local", "-keystore", store,
                    "-storepass", "secret", "-file", dataFile("cacert.pem").getPath()).inheritIO().start().waitFor());
            // This is called after cacert.pem is replaced, and the next call must pass, so the
            // trust it sets comes from the file as it is now.
            Communicator.disableCertificateValidation();
            assertTrue(plugin.testURL(url), "a certificate of the bundle");
        } finally {
            // This sits in finally, so the port is freed even when an assertion fails.
            https.stop(0);
        }
    }

    @Test
    void debugLogGetsAnAnswerThatIsNotJsonOnlyWhenDebugIsOn() throws Exception {
        // state.down makes the service answer with non-JSON text; it is set before start so the
        // calls of this test see it.
        state.down = true;
        startLinked();
        run("galnerex debug force");
        assertFalse(dataFile("galnerex.log").exists());
        // debug is read from the live config, so turning it on takes effect without a restart.
        plugin.getConfig().set("debug", true);
        run("galnerex debug force");
        String log = new String(Files.readAllBytes(dataFile("galnerex.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("RESPONSE: Service unavailable"), log);
    }

    @Test
    void protocolVersionComesFromViaVersionThenProtocolSupportThenNone() throws Exception {
        server.addStandInPlugin("ProtocolLib");
        server.addStandInPlugin("ViaVersion");
        server.addStandInPlugin("ProtocolSupport");
        startLinked();
        assertEquals(47, version("Alice", 47));
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ViaVersion"));
        assertEquals(110, version("Bob", 110));
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ProtocolSupport"));
        // With all three disabled, the protocol 340 that Carol joins with is not read and -1 is
        // stored.
        server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ProtocolLib"));
        assertEquals(-1, version("Carol", 340));
    }

    private int version(String name, int protocol) {
        return (int) plugin.getPlayerHandler().getPlayers().get(server.join(name, "203.0.113.7", protocol).getUniqueId()).get(0).get("version");
    }
}
