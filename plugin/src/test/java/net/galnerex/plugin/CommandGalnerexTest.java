/*
 * Drives the galnerex console command and checks what each subcommand prints and changes. Tests
 * start the plugin through PluginTest and send lines with run(), which dispatches one line, runs a
 * tick that waits for async work, and returns only the text printed meanwhile. They then assert on
 * that text, on Galnerex's static fields, on files in the data folder or on the uploads
 * StandInService stored. Lines starting "as Alice" come from a joined player, who is refused each
 * time here.
 */
package net.galnerex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class CommandGalnerexTest extends PluginTest {

    @Test
    void noOrUnknownSubcommandShowsTheUsageList() throws Exception {
        startLinked();
        // The bare command and an unknown subcommand must both fall back to the same usage list.
        for (String line : new String[]{"galnerex", "galnerex nonsense"}) {
            String said = run(line);
            assertTrue(said.contains("Command usage: /galnerex <subcommand>"), said);
            assertTrue(said.contains("- report Dumps information for debugging"), said);
        }
    }

    @Test
    void verifyChecksTheKeyAndSavesIt() throws Exception {
        // An empty serverKey starts the plugin unlinked, so verify is what links it.
        start("serverKey: ''", "disableSSL: true");
        assertTrue(run("galnerex verify wrong-key").contains("Server response: Unknown server key"));
        assertEquals("", Galnerex.privateKey);
        assertTrue(run("galnerex verify").contains("Invalid command usage /galnerex verify <private key>"));
        server.join("Alice", "203.0.113.7", 340);
        assertTrue(run("as Alice galnerex verify " + KEY).contains("[to Alice] Sorry, you do not have permission"));

        // The accepted key is kept in Galnerex.privateKey and written back to config.yml, so the
        // link survives a restart.
        assertTrue(run("galnerex verify " + KEY).contains("Your server has been successfully verified!"));
        assertEquals(KEY, Galnerex.privateKey);
        assertTrue(new String(Files.readAllBytes(dataFile("config.yml").toPath()), StandardCharsets.UTF_8).contains("serverKey: " + KEY));
    }

    @Test
    void infoShowsTheVersionAndLinkedServer() throws Exception {
        startLinked();
        String said = run("galnerex info");
        assertTrue(said.contains("Version: 1.2.0") && said.contains("Linked To Server: Alpha Survival"), said);
        // Alice is made an op before joining, yet info is still refused to her.
        run("op Alice");
        server.join("Alice", "203.0.113.7", 340);
        assertTrue(run("as Alice galnerex info").contains("[to Alice] Sorry, you do not have permission"));
    }

    @Test
    void updateTellsWhetherANewerVersionIsOut() throws Exception {
        start("serverKey: ''", "disableSSL: true", "autoUpdate: false");
        assertTrue(run("galnerex update").contains("No private key was specified"));
        run("galnerex verify " + KEY);
        String said = run("galnerex update");
        assertTrue(said.contains("Galnerex is out of date! Your version is 1.2.0 the latest version is 1.3.0"
                + " and can be downloaded at http://downloads.service.example/1.3.0"), said);
        // With versionId lowered to 10200, the same command must find no newer version;
        // UpdaterTest shows that only an ID above Galnerex.VERSION_ID counts.
        state.versionId = 10200;
        assertTrue(run("galnerex update").contains("Galnerex is up to date!"));
    }

    @Test
    void reloadUploadsAndEnablesAgain() throws Exception {
        startLinked();
        server.join("Alice", "203.0.113.7", 340);
        String said = run("galnerex reload");
        assertTrue(said.indexOf("Galnerex disabled") < said.indexOf("Galnerex enabled"), said);
        // Disabling closes Alice's open session with a nonzero quit time and uploads it before the
        // plugin starts again.
        assertTrue(uploads().get(0).getAsJsonArray("players").get(0).getAsJsonObject()
                .getAsJsonArray("sessions").get(0).getAsJsonObject().get("quit").getAsInt() > 0);
        assertTrue(run("galnerex debug").contains("Players in handler: 1"));
    }

    @Test
    void debugCountsPlayersAndForcesAnUpload() throws Exception {
        startLinked();
        server.join("Alice", "203.0.113.7", 340);
        assertTrue(run("galnerex debug").contains("Players in handler: 1"));
        run("galnerex debug force");
        assertEquals("Alice", uploads().get(0).getAsJsonArray("players").get(0).getAsJsonObject().get("username").getAsString());
        run("op Alice");
        assertTrue(run("as Alice galnerex debug force").contains("[to Alice] Sorry, you do not have permission"));
        // The count staying at one shows that the op's refused force sent nothing.
        assertEquals(1, uploads().size());
    }

    @Test
    void reportIsWrittenToThePluginFolder() throws Exception {
        startLinked();
        assertTrue(run("galnerex report").contains("Data has been dumped to the plugin folder!"));
        File[] reports = dataFile("").listFiles((dir, name) -> name.startsWith("report-") && name.endsWith(".txt"));
        assertEquals(1, reports.length);
        // Windows file names cannot hold a colon, so the report name must have none.
        assertFalse(reports[0].getName().contains(":"), reports[0].getName());
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.contains("Plugin version: 1.2.0"), report);
        assertTrue(report.contains("Connected to Galnerex? true"), report);
        // The API URL is http because disableSSL is true, as GalnerexTest also checks.
        assertTrue(report.contains("Able to connect to API (http://api.service.example/)? true"), report);
    }
}
