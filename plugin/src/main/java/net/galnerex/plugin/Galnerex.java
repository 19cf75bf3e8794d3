/*
 * Main Bukkit plugin class. onLoad creates the debug, player handler, uploader and updater
 * objects. onEnable loads config.yml, registers the command and listener, optionally installs the
 * bundled-CA trust, derives API_URL and CONNECTION_TIMEOUT from config, and schedules the
 * repeating tasks. onDisable closes open player sessions and forces a final upload. Static fields
 * such as instance, privateKey, API_URL and CONNECTION_TIMEOUT are read by Communicator and
 * DataUploader, so requests depend on onEnable having run. Three request methods post the key and
 * a timestamp to different endpoints and parse the reply as a Poll; generateReport writes a
 * diagnostic text file.
 */
package net.galnerex.plugin;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;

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

    /*
     * URLs for the production and development platforms.
     */
    public static String API_URL = "";
    /**
     * Combined with http or https in onEnable. The trailing slash lets Communicator append action
     * paths directly.
     */
    public static String API_PRODUCTION = "api.service.example/";
    public static String API_DEVELOPMENT = "api.service.example/";

    /*
     * URL Connection Timeout
     */
    public static int CONNECTION_TIMEOUT = 10000;

    /*
     * Version
     */
    public static final String version = "1.2.0";
    /**
     * Uploaded as pluginVersionId next to the version string.
     */
    public static final int VERSION_ID = 10200;

    /*
     * Instances
     */
    private PluginManager pluginManager;
    /**
     * Points at config.yml in the data folder; saveConfig writes back to it.
     */
    private File file;
    private FileConfiguration config;
    private PlayerHandler playerHandler;
    private TpsMonitorTask tpsMonitor;
    private ServerTask serverTask;
    private PollTask pollTask;
    private DataUploader dataUploader;
    private Updater updater;

    /*
     * @var Server validation
     */
    public static boolean validated = false;
    /**
     * Read from the serverKey config entry in loadConfig; it is null if that entry is absent.
     */
    public static String privateKey;
    public static String publicKey;

    /*
     * Debugging
     */
    public static Debug debug;

    /*
     * ProtocolManager instance
     */
    public static ProtocolManager protocolManager;

    /*
     * Galnerex Instance
     */
    public static Galnerex instance;

    /**
     * Runs before onEnable, so instance is still null here and the config is not loaded yet.
     */
    @Override
    public void onLoad() {
        debug = new Debug(this);
        pluginManager = Bukkit.getPluginManager();
        playerHandler = new PlayerHandler(this);
        dataUploader = new DataUploader(this);
        updater = new Updater(this);
    }

    @Override
    public void onEnable() {
        // Set first so that Communicator can find the data folder when loading cacert.pem.
        instance = this;

        //Config
        loadConfig();

        //Commands
        registerCommands();

        //Listeners
        registerListeners();

        //SSL verification
        if (config.getBoolean("disableSSLVerification")) {
            // Runs after loadConfig, which rewrites cacert.pem, so the freshly copied file is what
            // gets loaded.
            Communicator.disableCertificateValidation();
        }

        //APP url
        API_URL = (config.getBoolean("disableSSL") ? "http" : "https") + "://" + (config.getBoolean("debugEnv") ? API_DEVELOPMENT : API_PRODUCTION);

        //Connection timeout
        CONNECTION_TIMEOUT = 1000 * config.getInt("connectionTimeout");

        //Tasks
        tpsMonitor = new TpsMonitorTask(this);
        // Tasks are created after API_URL and CONNECTION_TIMEOUT are set, because their requests
        // read those statics.
        serverTask = new ServerTask(this);
        pollTask = new PollTask(this);
        // Delays and periods are in ticks, nominally 20 per second. The TPS monitor runs every 50
        // ticks on the main thread, and the server task runs every 1200 ticks (about a minute) off
        // the main thread.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, tpsMonitor, 50, 50);
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, serverTask, 20, 1200);
        // pollFrequency is in seconds and accepted only from 1 to 900. For example, 30 gives a
        // period of 600 ticks, while 0 or 1000 falls back to 120 seconds, which is 2400 ticks.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, pollTask, 0, 20 * (config.getInt("pollFrequency") >= 1 && config.getInt("pollFrequency") <= 900 ? config.getInt("pollFrequency") : 120));
        // The upload task starts after 600 ticks and is then invoked every 20 ticks; it is not
        // kept in a field.
        Bukkit.getScheduler().scheduleAsyncRepeatingTask(this, new UploadTask(this), 600, 20);

        //ProtocolLib
        try {
            // protocolManager stays null unless ProtocolLib is enabled, so readers must check for
            // null.
            if (pluginManager.isPluginEnabled("ProtocolLib")) {
                protocolManager = ProtocolLibrary.getProtocolManager();
            }
        } catch (Exception ex) {
            //Fail gracefully if ProtocolLib cannot be hooked.
            System.out.println("Failed to hook into ProtocolLib!");
        }

        System.out.println("Galnerex enabled");
    }

    /**
     * Sessions are ended before the upload so that open sessions carry a quit timestamp. Only
     * APIException is caught here.
     */
    @Override
    public void onDisable() {
        //End and upload all sessions before disabling
        try {
            //Force end sessions of players
            playerHandler.endSessions();
            //Force upload data
            dataUploader.uploadData();
        } catch (APIException ex) {
            ex.printStackTrace();
        }
        System.out.println("Galnerex disabled");
    }

    /**
     * Gets the player handler.
     *
     * @return The player handler
     */
    public PlayerHandler getPlayerHandler() {
        return playerHandler;
    }

    /**
     * Gets the data uploader
     *
     * @return The data uploader
     */
    public DataUploader getDataUploader() {
        return dataUploader;
    }

    /**
     * Gets the TPS monitor.
     *
     * @return TpsMonitorTask - TPS monitor instance
     */
    public TpsMonitorTask getTPSMonitor() {
        return tpsMonitor;
    }

    /**
     * Gets the server monitoring.
     *
     * @return ServerTask - Server monitoring instance
     */
    public ServerTask getServerTask() {
        return serverTask;
    }

    /**
     * Gets the config.
     *
     * @return FileConfiguration - Plugin configuration
     */
    public FileConfiguration getConfig() {
        // Overrides JavaPlugin's version to return the config loaded from file; it is null before
        // onEnable.
        return config;
    }

    /**
     * Gets the updater
     *
     * @return The plugin updater
     */
    public Updater getUpdater() {
        return updater;
    }

    /**
     * Saves the config.
     */
    public void saveConfig() {
        try {
            config.save(file);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /*
     * Fetches the server icon using obc class.
     * Base64 encoded server icon or empty string.
     */
    public String fetchServerIcon() {
        // Reads a public field named value from the server icon object by reflection. It returns
        // an empty string when there is no icon, the field is null, or reflection fails.
        String image = "";
        try {
            Object o = Bukkit.getServerIcon();
            if (o == null || o.getClass().getField("value").get(o) == null) {
                return "";
            }
            image = o.getClass().getField("value").get(o).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return image;
        }
        return image;
    }

    /**
     * Sends a poll request to Galnerex to validate the server Private Key for the plugin.
     *
     * @param privateKey - Details to send to the server
     * @return Poll - Poll response object
     * @throws APIException thrown on error
     */
    public Poll validateServer(String privateKey) throws APIException {
        // The body is built by string concatenation, so the key is inserted as is and must not
        // contain quotes or backslashes for the JSON to stay valid. serverTime is sent as a quoted
        // string.
        Communicator communicator = new Communicator("server/poll", "{" + "\"privateKey\":\"" + privateKey + "\"," + "\"serverTime\":\"" + Date.getUnixTimestamp() + "\"" + "}");
        communicator.sendRequest();
        String response = communicator.getResponse();
        // Catches both a failed connection (null response) and an empty body.
        if (Strings.isNullOrEmpty(response)) {
            throw new APIException("Failed to communicate with Galnerex server, empty response");
        }
        Poll data;
        try {
            Gson gson = new Gson();
            data = gson.fromJson(response, Poll.class);
        } catch (JsonSyntaxException ex) {
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Failed to communicate with Galnerex server, failed to parse response: " + ex.getMessage());
        }
        // A reply that parsed but has error set or success unset is turned into an exception
        // carrying the server's message.
        if (data.error || !data.success) {
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Server response: " + data.message);
        }
        return data;
    }

    /**
     * Builds the report in memory and then writes it to a report file in the data folder whose
     * name is stamped with the current date and time.
     */
    public void generateReport() {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);
        boolean bungeecord = false;
        File spigotYml = new File("spigot.yml");

        // spigot.yml is resolved against the working directory; if it is absent, bungeecord stays
        // false.
        if (spigotYml.exists()) {
            YamlConfiguration yml = YamlConfiguration.loadConfiguration(spigotYml);
            bungeecord = yml.getBoolean("settings.bungeecord");
        }

        String date = new java.util.Date().toString();

        String os = System.getProperty("os.name") + " | " + System.getProperty("os.version") + " | " + System.getProperty("os.arch");
        String javaVersion = System.getProperty("java.version") + " | " + System.getProperty("java.vendor");

        writer.println("### Server Information ###");
        writer.println("Report generated on " + date);
        writer.println();
        writer.println("Operating system: " + os);
        writer.println("Java version: " + javaVersion);
        writer.println("Server version: " + Bukkit.getVersion());
        writer.println("Server IP and port: " + Bukkit.getIp() + " / " + Bukkit.getPort());
        writer.println("Online mode: " + Bukkit.getServer().getOnlineMode());
        writer.println("Buycraft is-bungeecord setting: " + bungeecord);
        writer.println();
        writer.println("### Plugin Information ###");
        writer.println("Plugin version: " + this.getDescription().getVersion());
        writer.println();
        writer.println("Connected to Galnerex? " + updater.check());
        // Both keys are static fields, reached here through the instance.
        writer.println("Private Key: " + this.privateKey);
        writer.println("Public Key: " + this.publicKey);
        writer.println();
        writer.println("### Service status ###");
        // Each testURL call may block for up to CONNECTION_TIMEOUT for the connect and again for
        // the read.
        writer.println("Able to connect to API (" + Galnerex.API_URL + ")? " + testURL(Galnerex.API_URL));
        writer.println("Able to connect to Google (http)? " + testURL("http://www.google.com"));
        writer.println("Able to connect to Google (https)? " + testURL("https://www.google.co.uk"));

        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

        // The time pattern uses hyphens rather than colons, so the file name is valid on Windows
        // too.
        String fileName = this.getDataFolder().toPath() + "/report-" + dt.format((new java.util.Date())) + ".txt";

        FileWriter fileWriter;
        try {
            // On IOException the trace is printed and no report file is written.
            fileWriter = new FileWriter(fileName);

            PrintWriter printWriter = new PrintWriter(fileWriter);
            printWriter.print(out.toString());
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for HTTP 200. Any other status or any IOException, including a timeout,
     * gives false.
     */
    public boolean testURL(String strUrl) {
        try {
            URL url = new URL(strUrl);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConn.setReadTimeout(CONNECTION_TIMEOUT);
            urlConn.connect();

            int responseCode = urlConn.getResponseCode();
            urlConn.disconnect();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Sends a verify request to Galnerex for the server Private Key of the plugin.
     *
     * @param privateKey - Details to send to the server
     * @return Poll - Poll response object
     * @throws APIException thrown on error
     */
    public Poll verifyServer(String privateKey) throws APIException {
        // Same flow as validateServer, against the server/verify endpoint.
        Communicator communicator = new Communicator("server/verify", "{" + "\"privateKey\":\"" + privateKey + "\"," + "\"serverTime\":\"" + Date.getUnixTimestamp() + "\"" + "}");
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
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Failed to communicate with Galnerex server, failed to parse response: " + ex.getMessage());
        }
        if (data.error || !data.success) {
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Server response: " + data.message);
        }
        return data;
    }

    /**
     * Same flow as validateServer, against the server/info endpoint.
     */
    public Poll getInfo(String privateKey) throws APIException {
        Communicator communicator = new Communicator("server/info", "{" + "\"privateKey\":\"" + privateKey + "\"," + "\"serverTime\":\"" + Date.getUnixTimestamp() + "\"" + "}");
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
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Failed to communicate with Galnerex server, failed to parse response: " + ex.getMessage());
        }
        if (data.error || !data.success) {
            if (config.getBoolean("debug")) {
                System.out.println("[Galnerex] Raw response");
                System.out.println(response);
            }
            throw new APIException("Server response: " + data.message);
        }
        return data;
    }

    /**
     * Loads the plugin config files.
     */
    private void loadConfig() {
        file = new File(getDataFolder() + "/config.yml");
        if (!file.exists()) {
            // The bundled default is copied only when no config.yml exists, so user edits survive.
            saveResource("config.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(file);
        // The replace flag overwrites cacert.pem on every enable, so local changes to it are lost.
        saveResource("cacert.pem", true);
        privateKey = config.getString("serverKey");
        //Config updating
        if (!config.contains("autoUpdate")) {
            config.set("autoUpdate", true);
        }
        if (!config.contains("updateAttempts")) {
            config.set("updateAttempts", 3);
        }
        saveConfig();
    }

    /*
     * Registers commands.
     */
    private void registerCommands() {
        // getCommand returns null when the command is not declared in plugin.yml, which would
        // throw here.
        this.getCommand("galnerex").setExecutor(new CommandGalnerex(this));
    }

    private void registerListeners() {
        pluginManager.registerEvents(new PlayerListener(this), this);
    }
}
