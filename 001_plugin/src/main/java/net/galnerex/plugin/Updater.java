/*
 * Asks the API whether the server key validates and whether a newer plugin build is offered, and
 * starts the auto-update task when one is and autoUpdate is enabled. check resets its fields,
 * records the time and fills the fields from the validateServer reply. check(Runnable) runs it in
 * an async task and then calls the callback on that same thread.
 */
package net.galnerex.plugin;

import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.tasks.AutoUpdateTask;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;

public class Updater {

    private Galnerex plugin;
    public String version = "";
    public int versionId = 0;
    public String versionUrl = "";
    private boolean availableUpdate = false;
    public boolean checkFailed = false;
    /**
     * Unix time of the last check attempt, or -1 before the first.
     */
    private int lastCheck = -1;
    /**
     * Holds the last successful reply, because a failed check throws before this is reassigned.
     */
    private Poll response = new Poll();
    private AutoUpdateTask autoupdate;

    public boolean restartRequired = false;

    public Updater(Galnerex plugin) {
        this.plugin = plugin;
        this.autoupdate = new AutoUpdateTask(plugin);
    }

    public int getLastCheck() {
        return lastCheck;
    }

    public Poll getResponse() {
        return response;
    }

    public boolean check() {
        lastCheck = Date.getUnixTimestamp();
        version = "";
        versionId = 0;
        versionUrl = "";
        availableUpdate = false;
        checkFailed = false;

        try {
            response = plugin.validateServer(Galnerex.privateKey);

            // Set class variables
            Galnerex.validated = response.success;
            version = response.version;
            versionId = response.versionId;
            versionUrl = response.versionUrl;
            // An update counts only when the remote id is greater, for example 10101 against the
            // local 10100; an equal id means none.
            availableUpdate = response.versionId > Galnerex.VERSION_ID;

            // If we got an update & auto-updates are enabled
            if (availableUpdate && plugin.getConfig().getBoolean("autoUpdate")) {
                Bukkit.getScheduler().runTaskAsynchronously(plugin, autoupdate);
            }

            return response.success;
        } catch (APIException ex) {
            System.out.println("[Galnerex] Failed to validate the server.. " + ex.getMessage());
            // After a failure the fields stay at their reset values and false is returned, while
            // Galnerex.validated keeps its earlier value.
            checkFailed = true;
        }
        return false;
    }

    /**
     * The callback runs after check on the async thread, whether the check succeeded or failed.
     */
    public void check(final Runnable callback) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
            @Override
            public void run() {
                check();
                callback.run();
            }
        });
    }

    public boolean updateAvailable() {
        return availableUpdate;
    }

}
