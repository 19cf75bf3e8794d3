/*
 * Plugin entry point that wires the components together, reads the YAML config, schedules the
 * periodic tasks and wraps the three JSON requests used for server validation, verification and
 * info. onLoad builds the debug logger, player handler, uploader and updater. onEnable then loads
 * the config, derives the API base URL and timeout, and schedules the TPS monitor, server, poll
 * and upload tasks on the Bukkit scheduler. Static fields hold settings and handles that other
 * classes read, including the server key, the validation flag, the debug logger and the optional
 * ProtocolLib manager. On disable, open sessions are closed and one final upload is attempted.
 */
package net.galnerex.plugin;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;

import net.galnerex.plugin.commands.CommandGalnerex;
import net.galnerex.plugin.listeners.PlayerListener;
import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.tasks.PollTask;
import net.galnerex.plugin.tasks.ServerTask;
import net.galnerex.plugin.tasks.TpsMonitorTask;
import net.galnerex.plugin.tasks.UploadTask;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Galnerex extends JavaPlugin {

    // Plugin constants
    public static String API_URL = "";
    public static String API_PRODUCTION = "api.galnerex.net/";
    public static String API_DEVELOPMENT = "galnerex.local/api/";

    /**
     * Request timeout in milliseconds; onEnable replaces it with the configured connectionTimeout
     * seconds times 1000, so 15 becomes 15000.
     */
    public static int CONNECTION_TIMEOUT = (10 * 1000);

    public final static String version = "1.1.0";
    /**
     * Numeric plugin version that the updater compares with the versionId the server returns to
     * decide whether an update is available.
     */
    public final static int VERSION_ID = 10100;

    // Class instances & variables
    private PluginManager pluginManager;
    private File file;
    private FileConfiguration config;
    private PlayerHandler playerHandler;
    private TpsMonitorTask tpsMonitor;
    private ServerTask serverTask;
    private PollTask pollTask;
    private DataUploader dataUploader;
    private Updater updater;
    /**
     * Set by the updater from the success flag of the last validation reply it received.
     */
    public static boolean validated = false;
    /**
     * Server key read from the serverKey config entry in loadConfig and sent with the uploads and
     * validation requests.
     */
    public static String privateKey;
    public static Debug debug;
    /**
     * Stays null unless ProtocolLib is enabled and its manager could be obtained.
     */
    public static ProtocolManager protocolManager;

    // Singleton instance
    public static Galnerex instance;

    /**
     * Runs before onEnable, so the components are created while the config is still unloaded;
     * getConfig returns null until onEnable has loaded it.
     */
    public void onLoad() {
        // Create debug instance
        debug = new Debug(this);

        // Create class instances
        pluginManager = Bukkit.getPluginManager();
        playerHandler = new PlayerHandler(this);
        dataUploader = new DataUploader(this);
        updater = new Updater(this);
    }

    public void onEnable() {
        instance = this;
        // The config must be loaded before the settings below and the tasks that read it.
        loadConfig();
        registerCommands();
        registerListeners();

        // Certificate checks are switched off before any task is scheduled, so the setting is
        // already in place when the first request is made.
        if (config.getBoolean("disableSSLVerification") == true) {
            Communicator.disableCertificateValidation();
        }

        // Assign API_URL
        API_URL = (config.getBoolean("disableSSL") == true ? "http" : "https") + "://"
                + (config.getBoolean("debugEnv") == true ? API_DEVELOPMENT : API_PRODUCTION);
        // connectionTimeout is read in seconds, and a missing key gives 0 from getInt, so the
        // timeout then becomes 0.
        CONNECTION_TIMEOUT = (config.getInt("connectionTimeout") * 1000);

        tpsMonitor = new TpsMonitorTask(this);
        serverTask = new ServerTask(this);
        pollTask = new PollTask(this);
        // At 20 ticks per second, the TPS monitor runs on the main thread every 50 ticks, about
        // 2.5 seconds, after a 50-tick delay.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, tpsMonitor, 50L, 50L);
        // The server task runs off the main thread, first after 20 ticks and then every 1200
        // ticks, about once a minute.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, serverTask, 20L, 1200L);
        // The poll period is pollFrequency seconds times 20 ticks when the value lies in 1..900,
        // else 120 seconds; for example, 30 gives 600 ticks, while 0 or 1000 give 2400.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, pollTask, 0L, 20L * (config.getInt("pollFrequency") >= 1 && config.getInt("pollFrequency") <= 900 ? config.getInt("pollFrequency") : 120));
        // The upload task first runs after 600 ticks, about 30 seconds, and is then called every
        // 20 ticks.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new UploadTask(this), 200L * 3L, 20L);

        try {
            // The hook is optional: a failure is only reported, and protocolManager stays null.
            if (pluginManager.isPluginEnabled("ProtocolLib")) {
                protocolManager = ProtocolLibrary.getProtocolManager();
            }
        } catch (Exception ex) {
            System.out.println("Failed to hook into ProtocolLib!");
        }

        System.out.println("Galnerex enabled");
    }

    /**
     * Sessions are closed before the final upload so every still-open session is sent with a quit
     * time; an API failure only prints its stack trace.
     */
    public void onDisable() {
        try {
            // End all players sessions and upload them
            playerHandler.endSessions();
            dataUploader.uploadData();
        } catch (APIException ex) {
            ex.printStackTrace();
        }

        System.out.println("Galnerex disabled");
    }

    public PlayerHandler getPlayerHandler() {
        return playerHandler;
    }

    public DataUploader getDataUploader() {
        return dataUploader;
    }

    public TpsMonitorTask getTPSMonitor() {
        return tpsMonitor;
    }

    public ServerTask getServerTask() {
        return serverTask;
    }

    /**
     * Returns the YAML config read by loadConfig rather than JavaPlugin's own, and null before
     * onEnable.
     */
    public FileConfiguration getConfig() {
        return config;
    }

    public Updater getUpdater() {
        return updater;
    }

    /**
     * Writes the in-memory config back to config.yml; an IOException is printed and otherwise
     * ignored.
     */
    public void saveConfig() {
        try {
            config.save(file);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the icon's public value field by reflection and returns its string form, or an empty
     * string when no icon is set, the field is null or reflection throws.
     */
    public String fetchServerIcon() {
        String image = "";

        try {
            Object o = Bukkit.getServerIcon();

            // Do we have a server icon?
            if (o == null || o.getClass().getField("value").get(o) == null) {
                return "";
            }
            image = o.getClass().getField("value").get(o).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return image;
    }

    /**
     * Posts the server key and the current Unix time to the poll endpoint and returns the parsed
     * reply; it throws APIException on an empty body, on unparsable JSON or on a reply marked as
     * error or not success.
     */
    public Poll validateServer(String privateKey) throws APIException {
        Communicator communicator = new Communicator("server/poll",
                "{\"privateKey\":\"" + privateKey + "\",\"serverTime\":\""
                + Date.getUnixTimestamp() + "\"}");
        communicator.sendRequest();

        String response = communicator.getResponse();
        if (Strings.isNullOrEmpty(response)) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        Poll data;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            // The raw body is printed only when the debug config entry is true, before the
            // exception is thrown.
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Failed to communicate with Galnerex server, "
                    + "failed to parse response: " + ex.getMessage());
        }

        // A reply is returned only with error false and success true; otherwise the server's
        // message goes into the exception.
        if (data.error || !data.success) {
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Server response: " + data.message);
        }

        return data;
    }

    /**
     * Same request body and checks as validateServer, sent to the verify endpoint.
     */
    public Poll verifyServer(String privateKey) throws APIException {
        Communicator communicator = new Communicator("server/verify",
                "{\"privateKey\":\"" + privateKey + "\",\"serverTime\":\""
                + Date.getUnixTimestamp() + "\"}");
        communicator.sendRequest();

        String response = communicator.getResponse();
        if (Strings.isNullOrEmpty(response)) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        Poll data;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Failed to communicate with Galnerex server, "
                    + "failed to parse response: " + ex.getMessage());
        }

        if (data.error || !data.success) {
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Server response: " + data.message);
        }

        return data;
    }

    /**
     * Same request body and checks as validateServer, sent to the info endpoint.
     */
    public Poll getInfo(String privateKey) throws APIException {
        Communicator communicator = new Communicator("server/info",
                "{\"privateKey\":\"" + privateKey + "\",\"serverTime\":\""
                + Date.getUnixTimestamp() + "\"}");
        communicator.sendRequest();

        String response = communicator.getResponse();
        if (Strings.isNullOrEmpty(response)) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        Poll data;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Failed to communicate with Galnerex server, "
                    + "failed to parse response: " + ex.getMessage());
        }

        if (data.error || !data.success) {
            if (config.getBoolean("debug") == true) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }

            throw new APIException("Server response: " + data.message);
        }

        return data;
    }

    /**
     * Copies the bundled config.yml only when none exists, so user edits survive, while cacert.pem
     * is overwritten on every enable.
     */
    private void loadConfig() {
        file = new File(getDataFolder() + "/config.yml");
        if (!file.exists()) {
            saveResource("config.yml", false);
        }

        config = YamlConfiguration.loadConfiguration(file);

        saveResource("cacert.pem", true);

        privateKey = config.getString("serverKey");

        // Missing keys get defaults, autoUpdate true and updateAttempts 3, and saveConfig writes
        // them back so the file on disk gains them.
        if (!config.contains("autoUpdate")) {
            config.set("autoUpdate", true);
        }
        if (!config.contains("updateAttempts")) {
            config.set("updateAttempts", 3);
        }

        // Save
        saveConfig();
    }

    private void registerCommands() {
        // The galnerex command must be declared in the plugin description, because getCommand
        // returns null for an undeclared command.
        getCommand("galnerex").setExecutor(new CommandGalnerex(this));
    }

    private void registerListeners() {
        pluginManager.registerEvents(new PlayerListener(this), this);
    }
}
