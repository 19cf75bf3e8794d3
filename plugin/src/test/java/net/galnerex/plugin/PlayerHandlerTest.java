/*
 * Checks how PlayerHandler records sessions: per player UUID, a list of maps with join, quit,
 * username, ip and version, where quit stays 0 while the session is open. Tests go through server
 * joins and quits, direct calls with chosen timestamps, shutdown, endSessions, cleanUpPlayers, and
 * the notices ops get at join.
 */
package net.galnerex.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PlayerHandlerTest extends PluginTest {

    @Test
    void eachJoinStartsASessionThatTheQuitEnds() throws Exception {
        startLinked();
        server.join("Alice", "203.0.113.7", 340);
        server.quit("Alice");
        StandInPlayer alice = server.join("Alice", "203.0.113.7", 340);
        List<HashMap<String, Object>> sessions = plugin.getPlayerHandler().getPlayers().get(alice.getUniqueId());
        assertEquals(2, sessions.size());
        assertTrue((int) sessions.get(0).get("quit") > 0);
        HashMap<String, Object> session = sessions.get(1);
        assertEquals(0, session.get("quit"));
        assertTrue((int) session.get("join") > 0);
        assertEquals("Alice", session.get("username"));
        assertEquals("203.0.113.7", session.get("ip"));
        assertEquals(-1, session.get("version"));
    }

    @Test
    void opsWhoJoinAreToldOfANewerVersionThenOfAPendingRestart() throws Exception {
        // pollFrequency 1 polls every 20 ticks, as TasksTest shows.
        startLinked("checkUpdates: true", "autoUpdate: false", "pollFrequency: 1");
        ticks(1);
        run("op Bob");
        server.join("Alice", "203.0.113.7", 340);
        server.join("Bob", "198.51.100.4", 340);
        ticks(50);
        assertTrue(output().contains("[to Bob] Galnerex is out of date! Your version is 1.2.0 the latest version is 1.3.0"));
        assertFalse(output().contains("[to Alice]"));

        offerUpdate(new byte[]{1, 2, 3});
        // autoUpdate is switched on in the live config; within the next 20 ticks the offered bytes
        // are taken and a restart is marked pending.
        plugin.getConfig().set("autoUpdate", true);
        ticks(20);
        assertTrue(plugin.getUpdater().restartRequired);
        run("op Carol");
        server.join("Carol", "192.0.2.1", 340);
        ticks(50);
        // Once a restart is pending, the notice speaks of it instead of the download.
        assertTrue(output().contains("[to Carol] Galnerex has been updated to 1.3.0  Please restart your server"));
    }

    @Test
    void stopEndsTheSessionsAndUploads() throws Exception {
        startLinked();
        server.join("Alice", "203.0.113.7", 340);
        // Shutting the server down disables the plugin, which closes Alice's session and uploads
        // it.
        server.shutdown();
        assertTrue(output().contains("Galnerex disabled"));
        assertTrue(uploads().get(0).getAsJsonArray("players").get(0).getAsJsonObject()
                .getAsJsonArray("sessions").get(0).getAsJsonObject().get("quit").getAsInt() > 0);
    }

    @Test
    void quitClosesTheLatestSessionEndSessionsOnlyOpenOnesAndCleanUpKeepsTheOnline() throws Exception {
        startLinked();
        PlayerHandler handler = plugin.getPlayerHandler();
        StandInPlayer alice = server.join("Alice", "203.0.113.7", 340);
        // Bob is built directly and never joins through the server, so the server does not list
        // him online.
        StandInPlayer bob = new StandInPlayer("Bob", "198.51.100.4", 340, false);
        handler.playerQuit(alice, 100);
        handler.playerJoin(alice, 200);
        handler.playerQuit(alice, 300);
        handler.playerJoin(alice, 400);
        handler.playerJoin(bob, 500);
        List<HashMap<String, Object>> sessions = handler.getPlayers().get(alice.getUniqueId());
        assertEquals(100, sessions.get(0).get("quit"));
        assertEquals(300, sessions.get(1).get("quit"));

        // endSessions sets quit only on open sessions: the first keeps 100, while the one joined
        // at 400 gets the clock time, which is above 400.
        handler.endSessions();
        assertEquals(100, sessions.get(0).get("quit"));
        assertTrue((int) sessions.get(2).get("quit") > 400);

        handler.cleanUpPlayers();
        assertFalse(handler.getPlayers().containsKey(bob.getUniqueId()));
        // Bob, who is not online, is dropped; Alice keeps just her session joined at 400, even
        // though endSessions closed it too.
        assertEquals(1, handler.getPlayers().get(alice.getUniqueId()).size());
        assertEquals(400, handler.getPlayers().get(alice.getUniqueId()).get(0).get("join"));
    }
}
