/*
 * Writes leveled log messages to the console and appends them to galnerex.log in the plugin's data
 * folder. The level methods all go through message(String, int), which prefixes the level name.
 * debugInfo writes unprefixed text only when the debug config entry is true, and
 * message(Exception, int) writes a stack trace. Each call opens the log in append mode, creating
 * the folder and file if they are missing, and closes it again.
 */
package net.galnerex.plugin;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class Debug {

    /**
     * Levels are powers of two, from DEBUG at 0 up to CRITICAL at 8.
     */
    public static final int CRITICAL = 8;
    public static final int ERROR = 4;
    public static final int WARNING = 2;
    public static final int INFO = 1;
    public static final int DEBUG = 0;

    public static int level = Debug.DEBUG;

    private Galnerex plugin;

    public Debug(Galnerex plugin) {
        this.plugin = plugin;
    }

    public Galnerex getPlugin() {
        return plugin;
    }

    /**
     * Maps a level to its name; INFO and any unlisted value, such as 3, give INFO.
     */
    public String getLevel(int level) {
        switch (level) {
            case DEBUG:
                return "DEBUG";
            case WARNING:
                return "WARNING";
            case ERROR:
                return "ERROR";
            case CRITICAL:
                return "CRITICAL";
            case INFO:
            default:
                return "INFO";
        }
    }

    public void critical(String message) {
        message(message, Debug.CRITICAL);
    }

    public void error(String message) {
        message(message, Debug.ERROR);
    }

    public void warning(String message) {
        message(message, Debug.WARNING);
    }

    public void info(String message) {
        message(message, Debug.INFO);
    }

    public void debug(String message) {
        message(message, Debug.DEBUG);
    }

    public void message(String message, int level) {
        try {
            // For example, an error "x" becomes "[ERROR] x", which the console shows after an
            // extra plugin tag and the file stores without it.
            message = String.format("[%s] %s", getLevel(level), message);

            System.out.println("[Galnerex] " + message);

            File pluginDirectory = plugin.getDataFolder();
            if (!pluginDirectory.exists()) {
                pluginDirectory.mkdir();
            }

            File debugLog = new File(pluginDirectory + "/galnerex.log");
            if (!debugLog.exists()) {
                debugLog.createNewFile();
            }

            // Opened in append mode, so earlier log lines are kept; any failure in this block is
            // only printed.
            FileWriter fw = new FileWriter(debugLog, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.println(message);
            pw.flush();
            pw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void debugInfo(String message) {
        // Does nothing unless the debug entry is true, and reading it needs the config that
        // onEnable loads.
        if (plugin.getConfig().getBoolean("debug") != true) {
            return;
        }

        System.out.println(message);

        try {
            File pluginDirectory = plugin.getDataFolder();
            if (!pluginDirectory.exists()) {
                pluginDirectory.mkdir();
            }

            File debugLog = new File(pluginDirectory + "/galnerex.log");
            if (!debugLog.exists()) {
                debugLog.createNewFile();
            }

            FileWriter fw = new FileWriter(debugLog, true);
            PrintWriter pw = new PrintWriter(fw);
            pw.println(message);
            pw.flush();
            pw.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prints the stack trace to the console and appends the same trace to the log file.
     */
    public void message(Exception exception, int level) {
        try {
            exception.printStackTrace();

            File pluginDirectory = plugin.getDataFolder();
            if (!pluginDirectory.exists()) {
                pluginDirectory.mkdir();
            }

            File debugLog = new File(pluginDirectory + "/galnerex.log");
            if (!debugLog.exists()) {
                debugLog.createNewFile();
            }

            FileWriter fw = new FileWriter(debugLog, true);
            PrintWriter pw = new PrintWriter(fw);
            exception.printStackTrace(pw);
            pw.flush();
            pw.close();
        } catch (Exception ex) {
            System.out.println("[Statcraft] Well, this isn't supposed to happen...");
            ex.printStackTrace();
        }
    }

}
