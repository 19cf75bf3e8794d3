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

    /*
     * Plugin instance
     */
    private Galnerex plugin;

    /*
     * @var HashMap<UUID, List<HashMap<String, Object>>> players - Sessions of tracked players
     */
    private HashMap<UUID, List<HashMap<String, Object>>> players = new HashMap<>();

    /**
     * Creates a new online player handler.
     *
     * @param plugin - Plugin instance
     */
    public PlayerHandler(Galnerex plugin) {
        this.plugin = plugin;
    }

    /**
     * Listing of tracked players.
     *
     * @return HashMap<UUID, List<HashMap<String, Object>>> - Sessions per player
     */
    public HashMap<UUID, List<HashMap<String, Object>>> getPlayers() {
        return players;
    }

    /**
     * Gets the online players as a list.
     *
     * @return the online players as a list.
     */
    public List<HashMap<String, Object>> getPlayersParsed() {
        List<HashMap<String, Object>> players = new ArrayList<>();
        for (Map.Entry<UUID, List<HashMap<String, Object>>> player : this.players.entrySet()) {
            int index = player.getValue().size() - 1;
            HashMap<String, Object> p = new HashMap<>();
            p.put("uuid", player.getKey());
            p.put("username", player.getValue().get(index).get("username"));
            p.put("sessions", new ArrayList<>(player.getValue()));
            players.add(p);
        }
        return players;
    }

    /**
     * Closes sessions for all online players
     */
    public void endSessions() {
        for (UUID uuid : players.keySet()) {
            for (HashMap<String, Object> player : players.get(uuid)) {
                if ((int) player.get("quit") > 0) {
                    continue;
                }
                player.put("quit", Date.getUnixTimestamp());
            }
        }
    }

    /**
     * Adds a player to the online players.
     *
     * @param player    - The player object
     * @param timestamp - The join time
     */
    public void playerJoin(Player player, int timestamp) {
        if (!players.containsKey(player.getUniqueId())) {
            players.put(player.getUniqueId(), new ArrayList<>());
        }
        HashMap<String, Object> session = new HashMap<>();
        session.put("username", player.getName());
        session.put("ip", player.getAddress().getAddress().getHostAddress());
        session.put("join", timestamp);
        session.put("quit", 0);
        session.put("version", PlayerUtil.getPlayerVersion(player));
        players.get(player.getUniqueId()).add(session);
    }

    /**
     * Marks the latest session of a player as ended.
     *
     * @param player    - The player object
     * @param timestamp - The quit time
     */
    public void playerQuit(Player player, int timestamp) {
        if (!players.containsKey(player.getUniqueId())) {
            return;
        }
        int index = players.get(player.getUniqueId()).size() - 1;
        players.get(player.getUniqueId()).get(index).put("quit", timestamp);
    }

    /**
     * Removes a player without player check
     *
     * @param uuid - Player uuid
     */
    public void removePlayer(UUID uuid) {
        if (players.containsKey(uuid)) {
            players.remove(uuid);
        }
    }

    /**
     * Cleans up the online players who are offline.
     */
    public void cleanUpPlayers() {
        List<UUID> remove = new ArrayList<>();
        for (UUID uuid : players.keySet()) {
            if (Bukkit.getPlayer(uuid) != null) {
                cleanUpPlayer(uuid);
            } else {
                remove.add(uuid);
            }
        }
        for (UUID uuid : remove) {
            players.remove(uuid);
        }
    }

    /**
     * Cleans up the session of an online player.
     *
     * @param uuid - Player uuid
     */
    public void cleanUpPlayer(UUID uuid) {
        if (!players.containsKey(uuid)) {
            return;
        }
        if (players.get(uuid).size() < 2) {
            return;
        }
        players.get(uuid).subList(0, players.get(uuid).size() - 1).clear();
    }

    /**
     * Get's the plugin instance.
     *
     * @return Galnerex - Plugin instance
     */
    public Galnerex getPlugin() {
        return plugin;
    }
}
