package net.galnerex.plugin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/*
 * Uploads the server information to the Galnerex API website
 */
public class DataUploader {

    /*
     * Reference to the Galnerex plugin
     */
    private Galnerex plugin;

    /*
     * @var HashMap<String, Object> uploadData - The data to upload
     */
    private HashMap<String, Object> uploadData = new HashMap<>();

    /*
     * Creates a new upload data instance.
     */
    public DataUploader(Galnerex plugin) {
        this.plugin = plugin;
    }

    /*
     * @var List<HashMap<String, Object>> serverUsage - Current server usage data
     */
    private List<HashMap<String, Object>> serverUsage = new ArrayList<>();

    /**
     * Adds server usage.
     *
     * @param timestamp - Timestamp of usage
     * @param players   - Online players
     * @param tps       - Current tps
     * @param ramMax    - Maximum RAM
     * @param ramAll    - Allocated RAM
     * @param ramFree   - Free RAM
     * @param cpu       - CPU Usage
     * @param loadedWorlds - Loaded worlds
     */
    public void addServerUsage(int timestamp, HashMap<UUID, String> players, double tps, int ramMax, int ramAll, int ramFree, float cpu, HashMap<String, HashMap<String, Integer>> loadedWorlds) {
        for (HashMap<String, Object> oldUsage : serverUsage) {
            if (oldUsage.get("players") instanceof HashMap) {
                oldUsage.put("players", ((HashMap) oldUsage.get("players")).size());
            }
        }
        HashMap<String, Object> usage = new HashMap<>();
        usage.put("date", timestamp);
        usage.put("players", players);
        usage.put("tps", tps);
        usage.put("cpu", cpu);
        usage.put("ramMax", ramMax);
        usage.put("ramAllocated", ramAll);
        usage.put("ramFree", ramFree);
        usage.put("worlds", loadedWorlds);
        serverUsage.add(usage);
    }

    /**
     * Uploads the server data to the website.
     *
     * @return boolean - Success?
     * @throws APIException on error
     */
    @SuppressWarnings("unchecked")
    public boolean uploadData() throws APIException {
    	//Populate upload data
        populateData();
        //Store as json
        Gson gson = new Gson();
        Communicator communicator = new Communicator("server/zipuploader", gson.toJson(uploadData));
        //Store private key as json
        JsonObject privateKeyObj = new JsonObject();
        privateKeyObj.addProperty("privateKey", Galnerex.privateKey);
        communicator.compress(gson.toJson(privateKeyObj));
        //Send data
        communicator.sendRequest();
        //Get response as json
        String response = communicator.getResponse();
        if (response == null || response.isEmpty()) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        //Handle response
        Poll data;
        try {
            gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            Galnerex.debug.debugInfo(ex.getMessage() + "\nRESPONSE: " + response);
            throw new APIException("Failed to communicate with Galnerex server, failed to parse response: " + ex.getMessage());
        }
        if (data.error || !data.success) {
            throw new APIException(data.message);
        }
        //Reset upload data
        uploadData.clear();
        return true;
    }

    /**
     * Get's the plugin instance
     *
     * @return Galnerex - Plugin instance
     */
    public Galnerex getPlugin() {
        return plugin;
    }

    /*
     * Populates the upload data.
     */
    @SuppressWarnings("unchecked")
    private void populateData() {
        uploadData.put("privateKey", Galnerex.privateKey);
        uploadData.put("serverTime", Date.getUnixTimestamp());
        uploadData.put("serverVersion", Bukkit.getVersion());
        uploadData.put("bukkitVersion", Bukkit.getBukkitVersion());
        uploadData.put("serverIcon", plugin.fetchServerIcon());
        uploadData.put("serverIp", Bukkit.getIp() + ":" + Bukkit.getPort());
        uploadData.put("pluginVersionId", Galnerex.VERSION_ID);
        uploadData.put("pluginVersion", Galnerex.version);
        List<HashMap<String, Object>> plugins = new ArrayList<>();
        for (Plugin plugin : Bukkit.getPluginManager().getPlugins()) {
            HashMap<String, Object> p = new HashMap<>();
            p.put("name", plugin.getName());
            p.put("version", plugin.getDescription().getVersion());
            p.put("website", plugin.getDescription().getWebsite());
            plugins.add(p);
        }
        uploadData.put("plugins", plugins);
        if (!uploadData.containsKey("server")) {
            uploadData.put("server", new ArrayList<HashMap<String, Object>>());
        }
        if (!uploadData.containsKey("players")) {
            uploadData.put("players", new ArrayList<>());
        }
        ((List) uploadData.get("server")).addAll(serverUsage);
        serverUsage.clear();
        ((List) uploadData.get("players")).addAll(plugin.getPlayerHandler().getPlayersParsed());
        plugin.getPlayerHandler().cleanUpPlayers();
    }
}
