/*
 * Stand-in of a Bukkit server (no Minecraft server can be had here): it loads the plug-in jars in
 * plugins/, ticks 20 times a second, and reads console lines from standard input:
 *   join <name> [ip] [protocol]   a player connects (UUID from the name, as in offline mode)
 *   quit <name>                   the player disconnects
 *   op <name>                     makes the player an operator (every permission)
 *   as <name> <command line>      runs a command as that player
 *   stop                          disables the plug-ins and exits
 * Any other line runs as a command of the console (op, every permission). The arguments of main
 * name stand-in plug-ins to register as enabled, such as ViaVersion or ProtocolSupport.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.CachedServerIcon;

public class StandInServer implements Server {

    public static final int DEFAULT_PROTOCOL = 340;

    /**
     * The server icon: a data URL of server-icon.png.
     */
    public static class Icon implements CachedServerIcon {
        public final String value;

        Icon(String value) {
            this.value = value;
        }
    }

    private final File root;
    private final Properties properties = new Properties();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<StandInPlayer> online = new CopyOnWriteArrayList<>();
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<String>());
    private final Icon icon;
    private volatile boolean running = true;

    private final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Chunk[] getLoadedChunks() {
            return new Chunk[0];
        }

        @Override
        public List<Entity> getEntities() {
            return new ArrayList<Entity>(online);
        }
    };

    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(stripColors(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }
    };

    public StandInServer(File root) throws IOException {
        this.root = root;
        File props = new File(root, "server.properties");
        if (props.exists()) {
            try (InputStream in = new FileInputStream(props)) {
                properties.load(in);
            }
        }
        File png = new File(root, "server-icon.png");
        icon = png.exists() ? new Icon("data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(png.toPath()))) : null;
        Bukkit.setServer(this);
    }

    public static String stripColors(String message) {
        // Only lower-case code letters are stripped here, while Bukkit's ChatColor.stripColor
        // ignores case.
        return message.replaceAll("\u00A7[0-9a-fk-or]", "");
    }

    /**
     * Loads a plug-in from a jar (or a folder of classes) that holds a plugin.yml.
     */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        URL yml = loader.findResource("plugin.yml");
        if (yml == null) {
            throw new IOException(file + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream in = yml.openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).newInstance();
        register(plugin, description);
        // Only the names under commands in plugin.yml become commands here; Bukkit also registers
        // each command's aliases and a form prefixed with the plug-in's name.
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(), new PluginCommand(name, plugin));
        }
        return plugin;
    }

    /**
     * Registers an empty plug-in under a name, for the plug-ins that Galnerex only looks for.
     */
    public Plugin addStandInPlugin(String name) {
        JavaPlugin plugin = new JavaPlugin() {
        };
        register(plugin, new PluginDescriptionFile(name, "stand-in", JavaPlugin.class.getName()));
        return plugin;
    }

    private void register(JavaPlugin plugin, PluginDescriptionFile description) {
        plugin.init(description, new File(root, "plugins" + File.separator + description.getName()));
        pluginManager.addPlugin(plugin);
    }

    /**
     * Calls onLoad, then onEnable, of every registered plug-in.
     */
    public void enablePlugins() {
        Plugin[] plugins = pluginManager.getPlugins();
        for (Plugin plugin : plugins) {
            plugin.onLoad();
        }
        for (Plugin plugin : plugins) {
            pluginManager.enablePlugin(plugin);
        }
    }

    /**
     * Runs one console line.
     */
    public void dispatch(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "join":
                    join(words[1], words.length > 2 ? words[2] : "127.0.0.1", words.length > 3 ? Integer.parseInt(words[3]) : DEFAULT_PROTOCOL);
                    break;
                case "quit":
                    quit(words[1]);
                    break;
                case "op":
                    ops.add(words[1]);
                    StandInPlayer target = player(words[1]);
                    if (target != null) {
                        target.setOp(true);
                    }
                    System.out.println("Made " + words[1] + " a server operator");
                    break;
                case "as":
                    StandInPlayer sender = player(words[1]);
                    if (sender == null) {
                        System.out.println(words[1] + " is not online");
                    } else {
                        runCommand(sender, line.trim().split("\\s+", 3)[2]);
                    }
                    break;
                case "stop":
                    shutdown();
                    break;
                case "":
                    break;
                default:
                    runCommand(console, line);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
            System.out.println("Usage: join <name> [ip] [protocol] | quit <name> | op <name> | as <name> <command> | stop");
        }
    }

    /**
     * Runs a plug-in command line, with or without its leading slash.
     */
    public void runCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public StandInPlayer join(String name, String ip, int protocol) {
        StandInPlayer player = player(name);
        if (player != null) {
            System.out.println(name + " is already online");
            return player;
        }
        player = new StandInPlayer(name, ip, protocol, ops.contains(name));
        online.add(player);
        System.out.println(name + "[/" + ip + "] joined the game (protocol " + protocol + ")");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        if (player == null) {
            System.out.println(name + " is not online");
            return;
        }
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        System.out.println(name + " left the game");
    }

    private StandInPlayer player(String name) {
        for (StandInPlayer player : online) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Disables the plug-ins, the last loaded first, and ends the tick loop.
     */
    public void shutdown() {
        List<Plugin> plugins = Arrays.asList(pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            pluginManager.disablePlugin(plugin);
        }
        running = false;
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public CachedServerIcon getServerIcon() {
        return icon;
    }

    @Override
    public String getVersion() {
        return "StandIn-1.0 (MC: 1.12.2)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.12.2-R0.1-STANDIN";
    }

    @Override
    public String getIp() {
        return properties.getProperty("server-ip", "");
    }

    @Override
    public int getPort() {
        return Integer.parseInt(properties.getProperty("server-port", "25565"));
    }

    @Override
    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(online);
    }

    @Override
    public List<World> getWorlds() {
        return Collections.singletonList(world);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : online) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public static void main(String[] args) throws Exception {
        final StandInServer server = new StandInServer(new File("."));
        for (String name : args) {
            server.addStandInPlugin(name);
        }
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    server.loadPlugin(jar);
                } catch (Exception ex) {
                    System.out.println("Could not load " + jar + ": " + ex);
                }
            }
        }
        server.enablePlugins();
        System.out.println("Done. Type join, quit, op, as, stop or a plug-in command.");
        Thread console = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    final String command = line;
                    server.scheduler.runTask(() -> server.dispatch(command));
                }
            } catch (IOException ex) {
                ex.printStackTrace(System.out);
            }
            server.scheduler.runTask(server::shutdown);
        }, "Console");
        console.setDaemon(true);
        console.start();
        while (server.running) {
            server.scheduler.tick();
            // The 50 ms sleep comes after each tick's work, so ticks come less often than 20 a
            // second when tasks take time; the Minecraft server measures each tick and catches up
            // on lag.
            Thread.sleep(50);
        }
        System.exit(0);
    }
}
