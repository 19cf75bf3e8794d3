/*
 * Checks the scheduled tasks by ticking the test server, where 20 ticks make one second. It covers
 * the update poll, the per-minute sample feeding the upload, the upload with its clean-up, the
 * auto-update task and the TPS monitor. Some tests run a task by hand, or set a private field by
 * reflection, to reach one case directly.
 */
package net.galnerex.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.galnerex.plugin.tasks.AutoUpdateTask;
import net.galnerex.plugin.tasks.TpsMonitorTask;

import org.junit.jupiter.api.Test;

class TasksTest extends PluginTest {

    private static final byte[] UPDATE = "the jar of 1.3.0".getBytes(StandardCharsets.UTF_8);

    @Test
    void pollKeepsTheVersionFactsAndPublicKeyEveryPollFrequencySeconds() throws Exception {
        startLinked("pollFrequency: 1", "autoUpdate: false");
        ticks(1);
        Updater updater = plugin.getUpdater();
        assertEquals("1.3.0", updater.version);
        assertEquals(10300, updater.versionId);
        // 10300 is above the plugin's own version ID, so an update is available.
        assertTrue(updater.updateAvailable());
        assertEquals("alpha-public", Galnerex.publicKey);
        assertTrue(Galnerex.validated);
        state.version = "1.4.0";
        ticks(19);
        assertEquals("1.3.0", updater.version);
        ticks(1);
        // The first tick polled, and the next poll comes 20 ticks later: after 19 more ticks the
        // version is unchanged, and the 20th brings 1.4.0.
        assertEquals("1.4.0", updater.version);
    }

    @Test
    void pollFrequencyOutsideOneTo900IsTwoMinutes() throws Exception {
        startLinked("pollFrequency: 901", "autoUpdate: false");
        ticks(1);
        state.version = "1.4.0";
        ticks(2399);
        assertEquals("1.3.0", plugin.getUpdater().version);
        ticks(1);
        // 901 falls back to 120 seconds, which is 2400 ticks: 2399 ticks after the first poll
        // nothing has changed, and the next tick polls.
        assertEquals("1.4.0", plugin.getUpdater().version);
    }

    @Test
    void pollWithoutKeyAsksNothing() throws Exception {
        start("serverKey: ''", "disableSSL: true");
        ticks(1);
        // Without a key no poll is sent: the last check stays -1 and validated stays false.
        assertEquals(-1, plugin.getUpdater().getLastCheck());
        assertFalse(Galnerex.validated);
    }

    @Test
    void everyMinuteASampleGoesToTheUploaderAndOlderSamplesKeepOnlyThePlayerCount() throws Exception {
        // An uploadFrequency of 1000 keeps the scheduled upload from firing, so the forced upload
        // below is the first one stored.
        state.uploadFrequency = 1000;
        startLinked();
        String alice = server.join("Alice", "203.0.113.7", 340).getUniqueId().toString();
        ticks(1220);
        run("galnerex debug force");
        JsonArray samples = uploads().get(0).getAsJsonArray("server");
        assertEquals(2, samples.size());
        // The older sample is reduced to a player count, while the latest keeps the UUID-to-name
        // map.
        assertEquals(1, samples.get(0).getAsJsonObject().get("players").getAsInt());
        JsonObject sample = samples.get(1).getAsJsonObject();
        assertEquals("Alice", sample.getAsJsonObject("players").get(alice).getAsString());
        assertEquals(20.0, sample.get("tps").getAsDouble());
        assertTrue(sample.get("ramMax").getAsInt() > 0 && sample.get("ramAllocated").getAsInt() > 0);
        JsonObject world = sample.getAsJsonObject("worlds").getAsJsonObject("world");
        assertEquals(1, world.get("entities").getAsInt());
        assertEquals(0, world.get("chunks").getAsInt());
    }

    @Test
    void uploadTaskUploadsEveryUploadFrequencyRunsThenDropsPlayersWhoLeft() throws Exception {
        startLinked();
        server.join("Alice", "203.0.113.7", 340);
        server.quit("Alice");
        server.join("Bob", "198.51.100.4", 340);
        ticks(619);
        assertEquals(0, uploads().size());
        // With uploadFrequency 2, nothing is stored through tick 619, and the first upload lands
        // on tick 620.
        ticks(1);
        // The service keeps an upload only when its zip holds data.json and privateKey.json.
        assertEquals(1, uploads().size());
        JsonObject upload = uploads().get(0);
        assertEquals(2, upload.getAsJsonArray("players").size());
        assertEquals(KEY, upload.get("privateKey").getAsString());
        assertEquals("Galnerex", upload.getAsJsonArray("plugins").get(0).getAsJsonObject().get("name").getAsString());
        // After the upload, Alice is dropped and only Bob stays in the handler.
        assertEquals(1, plugin.getPlayerHandler().getPlayers().size());
    }

    @Test
    void autoUpdateWritesTheOfferedJarUnderThisJarsName() throws Exception {
        File written = offerUpdate(UPDATE);
        startLinked();
        ticks(2);
        assertArrayEquals(UPDATE, Files.readAllBytes(written.toPath()));
        assertTrue(plugin.getUpdater().restartRequired);
    }

    @Test
    void autoUpdateTriesAtMostUpdateAttemptsAndWritesNothingOnAWrongChecksum() throws Exception {
        File written = offerUpdate(UPDATE);
        // The test expects this fixed value to differ from the MD5 of UPDATE, so every download is
        // rejected.
        state.updateChecksum = "0123456789abcdef0123456789abcdef";
        // autoUpdate off keeps the scheduled task idle; a fresh AutoUpdateTask is run three times
        // by hand against a limit of two.
        startLinked("autoUpdate: false", "updateAttempts: 2");
        ticks(1);
        AutoUpdateTask task = new AutoUpdateTask(plugin);
        for (int i = 0; i < 3; i++) {
            task.run();
        }
        // split with -1 keeps a trailing empty piece, so two occurrences give three pieces, and
        // subtracting one counts them.
        assertEquals(2, output().split("Attempting to autoupdate Galnerex", -1).length - 1);
        assertFalse(written.exists());
        assertFalse(plugin.getUpdater().restartRequired);
    }

    @Test
    void autoUpdateTriesNothingWithoutAnUpdateFileOrWithARestartPending() throws Exception {
        startLinked("autoUpdate: false");
        ticks(1);
        new AutoUpdateTask(plugin).run();
        offerUpdate(UPDATE);
        plugin.getUpdater().check();
        // check() refreshes the update facts; with a restart pending, the second run still tries
        // nothing.
        plugin.getUpdater().restartRequired = true;
        new AutoUpdateTask(plugin).run();
        assertFalse(output().contains("Attempting to autoupdate Galnerex"));
    }

    @Test
    void tpsMonitorDropsReadingsAbove21AndKeepsTheLast11() throws Exception {
        startLinked();
        TpsMonitorTask monitor = new TpsMonitorTask(plugin);
        Field lastPoll = TpsMonitorTask.class.getDeclaredField("lastPoll");
        lastPoll.setAccessible(true);
        for (int i = 0; i < 11; i++) {
            // 5 s since the last run: 10 TPS.
            lastPoll.setLong(monitor, System.nanoTime() - 5_000_000_000L);
            monitor.run();
        }
        // This run follows the previous one at once, so its reading is far above 21 and is
        // dropped, leaving eleven readings of 10 whose mean is 10.
        monitor.run();
        assertEquals(10.0, monitor.getTPS(), 0.01);
    }
}
