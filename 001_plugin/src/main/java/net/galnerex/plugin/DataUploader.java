/*
 * Collects periodic server usage samples and player session data and sends them as one JSON
 * payload to the API's uploader endpoint. addServerUsage queues samples in serverUsage. uploadData
 * calls populateData, which copies server metadata, the plugin list, the queued samples and the
 * player handler's parsed sessions into uploadData, then empties the sample queue and trims the
 * player handler. The payload is cleared only after the server reports success, so after a failed
 * upload the collected samples and sessions stay in uploadData and new ones are added to them on
 * the next call.
 */
package net.galnerex.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class DataUploader {

    private Galnerex plugin;
    /**
     * Samples waiting to be moved into the payload; populateData empties it on every upload
     * attempt, whether or not the request then succeeds.
     */
    private List<HashMap<String, Object>> serverUsage = new ArrayList<>();
    /**
     * Payload kept across calls: it is cleared only after a successful upload, so a failed attempt
     * leaves its server and player lists in place for the next try.
     */
    private HashMap<String, Object> uploadData = new HashMap<>();

    public DataUploader(Galnerex plugin) {
        this.plugin = plugin;
    }

    public void addServerUsage(int timestamp, HashMap<UUID, String> players, double tps, int ramMax, int ramAllocated, int ramFree, float cpu) {
        // Remove player arrays and replace with how many players are on the server
        for (HashMap<String, Object> oldUsage : serverUsage) {
            if (oldUsage.get("players") instanceof HashMap) {
                oldUsage.put("players", ((HashMap) oldUsage.get("players")).size());
            }
        }

        // Add new usage data
        HashMap<String, Object> usage = new HashMap<String, Object>();
        // The timestamp is sent under the date key, and tps, cpu and the RAM figures are stored
        // exactly as passed, with no unit conversion.
        usage.put("date", timestamp);
        usage.put("players", players);
        usage.put("tps", tps);
        usage.put("cpu", cpu);
        usage.put("ramMax", ramMax);
        usage.put("ramAllocated", ramAllocated);
        usage.put("ramFree", ramFree);
        serverUsage.add(usage);
    }

    public boolean uploadData() throws APIException {
        // Fills uploadData before serialization; this already empties the sample queue and trims
        // the player handler, even if the request below fails.
        populateData();

        Gson gson = new Gson();
        Communicator communicator = new Communicator("server/uploader", gson.toJson(uploadData));
        communicator.sendRequest();

        String response = communicator.getResponse();
        // A null or empty body counts as a communication failure, and the payload is kept for the
        // next attempt.
        if (response == null || response.isEmpty()) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        Poll data;
        try {
            gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            // The raw response is logged only when debug output is enabled in the config.
            Galnerex.debug.debugInfo(ex.getMessage() + "\nRESPONSE: " + response);
            throw new APIException("Failed to communicate with Galnerex server, failed to parse response: " + ex.getMessage());
        }

        // The reply must have error false and success true; otherwise the server's message becomes
        // the exception text and the payload is kept.
        if (data.error || !data.success) {
            throw new APIException(data.message);
        }
        // Reached only on success, so the next upload starts from an empty payload.
        uploadData.clear();

        return true;
    }

    public Galnerex getPlugin() {
        return plugin;
    }

    /**
     * The metadata and plugin list are rebuilt and overwritten on every call, while the server and
     * players lists are appended to.
     */
    private void populateData() {
        uploadData.put("privateKey", Galnerex.privateKey);
        uploadData.put("serverTime", Date.getUnixTimestamp());
        uploadData.put("serverVersion", Bukkit.getVersion());
        uploadData.put("bukkitVersion", Bukkit.getBukkitVersion());
        // Empty string when no icon is set or the icon cannot be read.
        uploadData.put("serverIcon", plugin.fetchServerIcon());
        uploadData.put("serverIp", Bukkit.getIp() + ":" + Bukkit.getPort());
        uploadData.put("pluginVersionId", Galnerex.VERSION_ID);
        uploadData.put("pluginVersion", Galnerex.version);

        // Add plugins to list
        List<HashMap<String, Object>> plugins = new ArrayList<HashMap<String, Object>>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            HashMap<String, Object> p = new HashMap<String, Object>();
            p.put("name", plugin.getName());
            p.put("version", plugin.getDescription().getVersion());
            p.put("website", plugin.getDescription().getWebsite());
            plugins.add(p);
        }
        uploadData.put("plugins", plugins);

        // Make sure variables exists
        if (!uploadData.containsKey("server")) {
            uploadData.put("server", new ArrayList<HashMap<String, Object>>());
        }
        if (!uploadData.containsKey("players")) {
            uploadData.put("players", new ArrayList<HashMap<String, Object>>());
        }

        // Add new usage data in & clear list for next tick
        ((List) uploadData.get("server")).addAll(serverUsage);
        // Cleared here so a sample is never copied into the payload twice.
        serverUsage.clear();

        // Add players in & reset users online
        ((List) uploadData.get("players")).addAll(plugin.getPlayerHandler().getPlayersParsed());
        // Must follow getPlayersParsed: it drops offline players and cuts online ones down to
        // their latest session, so those sessions have to be copied out first.
        plugin.getPlayerHandler().cleanUpPlayers();
    }
}
