/*
 * Tracks play sessions per player UUID for the uploader. playerJoin appends a session map holding
 * the username, address, join time, a quit time of 0 and the client version. playerQuit stamps the
 * latest session, and endSessions stamps every session still at 0. getPlayersParsed turns the map
 * into the upload format, and afterwards cleanUpPlayers drops offline players and trims online
 * players to their current session, so each session is read before it is discarded.
 */
package net.galnerex.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.galnerex.plugin.util.Date;
import net.galnerex.plugin.util.PlayerUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayerHandler {

    private Galnerex plugin;
    /**
     * A quit value of 0 marks a session that is still open.
     */
    private HashMap<UUID, List<HashMap<String, Object>>> players = new HashMap<UUID, List<HashMap<String, Object>>>();

    public PlayerHandler(Galnerex plugin) {
        this.plugin = plugin;
    }

    public HashMap<UUID, List<HashMap<String, Object>>> getPlayers() {
        return players;
    }

    /**
     * The username comes from the newest session, and sessions is a new list holding the same
     * session maps, so trimming the tracked list afterwards does not empty what was handed out.
     */
    public List<HashMap<String, Object>> getPlayersParsed() {
        List<HashMap<String, Object>> players = new ArrayList<HashMap<String, Object>>();
        for (Map.Entry<UUID, List<HashMap<String, Object>>> player : this.players.entrySet()) {
            // Lists built by playerJoin hold at least one session, because one is added right
            // after the list is created and cleanUpPlayer keeps the last.
            int index = player.getValue().size() - 1;
            HashMap<String, Object> p = new HashMap<String, Object>();
            p.put("uuid", player.getKey());
            p.put("username", player.getValue().get(index).get("username"));
            p.put("sessions", new ArrayList<HashMap<String, Object>>(player.getValue()));
            players.add(p);
        }
        return players;
    }

    public void endSessions() {
        for (UUID uuid : players.keySet()) {
            for (HashMap<String, Object> player : players.get(uuid)) {
                // Sessions with a recorded quit time keep it; only open ones get the current time.
                if ((int) player.get("quit") > 0) {
                    continue;
                }
                player.put("quit", Date.getUnixTimestamp());
            }
        }
    }

    public void playerJoin(Player player, int timestamp) {
        if (!players.containsKey(player.getUniqueId())) {
            // A returning player keeps the earlier list, so rejoining adds a session instead of
            // replacing the old ones.
            players.put(player.getUniqueId(), new ArrayList<HashMap<String, Object>>());
        }

        HashMap<String, Object> session = new HashMap<String, Object>();
        session.put("username", player.getName());
        session.put("ip", player.getAddress().getAddress().getHostAddress());
        session.put("join", timestamp);
        session.put("quit", 0);
        session.put("version", PlayerUtil.getPlayerVersion(player));

        players.get(player.getUniqueId()).add(session);
    }

    public void playerQuit(Player player, int timestamp) {
        if (!players.containsKey(player.getUniqueId())) {
            return;
        }
        // Only the newest session is stamped, and quitting an untracked player does nothing.
        int index = players.get(player.getUniqueId()).size() - 1;
        players.get(player.getUniqueId()).get(index).put("quit", timestamp);
    }

    public void removePlayer(UUID uuid) {
        if (players.containsKey(uuid)) {
            players.remove(uuid);
        }
    }

    public void cleanUpPlayers() {
        // Get players that have left
        List<UUID> remove = new ArrayList<UUID>();
        // Online players stay tracked so their current session carries over to the next upload;
        // offline UUIDs are collected first because removing from the map inside its key-set loop
        // would throw ConcurrentModificationException.
        for (UUID uuid : players.keySet()) {
            if (Bukkit.getPlayer(uuid) != null) {
                cleanUpPlayer(uuid);
                continue;
            }
            remove.add(uuid);
        }

        // Remove players who have left
        for (UUID uuid : remove) {
            players.remove(uuid);
        }
    }

    public void cleanUpPlayer(UUID uuid) {
        if (!players.containsKey(uuid)) {
            return;
        }

        // If we're tracking less than 2 entries, we don't need to clean up
        if (players.get(uuid).size() < 2) {
            return;
        }

        // Remove all but one
        players.get(uuid).subList(0, players.get(uuid).size() - 1).clear();
    }

    public Galnerex getPlugin() {
        return plugin;
    }

}
