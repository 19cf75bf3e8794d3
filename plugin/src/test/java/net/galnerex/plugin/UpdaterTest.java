/*
 * Checks Updater.check directly against the service: a versionId equal to Galnerex.VERSION_ID is
 * no update, and one higher is.
 */
package net.galnerex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdaterTest extends PluginTest {

    @Test
    void onlyAHigherVersionIdIsAnUpdateAndAFailedCheckClearsTheFacts() throws Exception {
        startLinked("autoUpdate: false");
        Updater updater = plugin.getUpdater();
        state.versionId = Galnerex.VERSION_ID;
        assertTrue(updater.check());
        assertFalse(updater.updateAvailable());
        state.versionId = Galnerex.VERSION_ID + 1;
        assertTrue(updater.check());
        assertTrue(updater.updateAvailable());

        // When the service is down, check returns false and clears version, versionId and
        // versionUrl, so no stale update is offered.
        state.down = true;
        assertFalse(updater.check());
        assertEquals("", updater.version);
        assertEquals(0, updater.versionId);
        assertEquals("", updater.versionUrl);
        assertFalse(updater.updateAvailable());
    }
}
