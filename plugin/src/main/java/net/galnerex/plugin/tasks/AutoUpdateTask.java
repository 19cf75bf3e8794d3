/*
 * Each run tries to download and install a newer plugin jar described by the updater's latest poll
 * response. It returns without doing anything once the configured updateAttempts limit is reached,
 * when there is no response or no update, when a restart is already pending, or when the checksum,
 * file or name is empty. The jar is written to an "update" folder in the parent of the plugin's
 * data folder, under the current jar's file name. Success sets restartRequired, which stops later
 * runs and makes PlayerListener show the restart notice.
 */
package net.galnerex.plugin.tasks;

import java.io.File;

import net.galnerex.plugin.AutoUpdate;
import net.galnerex.plugin.Galnerex;
import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.util.PluginUtil;

public class AutoUpdateTask implements Runnable {

    private Galnerex plugin;
    private AutoUpdate update;
    protected int tries = 0;

    public AutoUpdateTask(Galnerex plugin){
        this.plugin = plugin;
        update = new AutoUpdate(plugin);
    }

    @Override
    public void run() {

        if(tries >= plugin.getConfig().getInt("updateAttempts")){
            return;
        }

        Poll pr = plugin.getUpdater().getResponse();

        if(null == pr || !plugin.getUpdater().updateAvailable() || plugin.getUpdater().restartRequired){
            return;
        }

        if(pr.updateChecksum.isEmpty() || pr.updateFile.isEmpty() || pr.updateName.isEmpty()){
            return;
        }

        System.out.println("Attempting to autoupdate Galnerex");
        // Only runs that actually attempt a download are counted; with updateAttempts at 3, a
        // fourth attempt never starts.
        tries++;
        if(!update.updatePlugin(
                pr.updateFile,
                plugin.getDataFolder().getParent() + File.separator + "update" + File.separator + PluginUtil.getJarFile().getName(),
                pr.updateChecksum
        )){
            System.out.println("Failed to update");
        }else{
            plugin.getUpdater().restartRequired = true;
            System.out.println("Galnerex has updated! Please restart your server for these changes to apply!");
        }
    }

}
