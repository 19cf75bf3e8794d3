/*
 * Counts its own runs and uploads the collected data once the count reaches the uploadFrequency
 * from the updater's latest response; with the default of 120, the 120th run uploads. The counter
 * is reset before the key check, so runs without a key still restart the count.
 */
package net.galnerex.plugin.tasks;

import net.galnerex.plugin.APIException;
import net.galnerex.plugin.Galnerex;

public class UploadTask implements Runnable {

    private final Galnerex plugin;
    private int ticks = 0;

    public UploadTask(Galnerex plugin)
    {
        this.plugin = plugin;
    }

    public Galnerex getPlugin()
    {
        return plugin;
    }

    @Override
    public void run() {

        ticks++;

        if(ticks < plugin.getUpdater().getResponse().uploadFrequency)
        {
            return;
        }
        ticks = 0;

        if(plugin.getConfig().getBoolean("debug"))
        {
            System.out.println("[Galnerex] Uploading data");
        }

        if(Galnerex.privateKey.isEmpty())
        {
            return;
        }

        try{
            plugin.getDataUploader().uploadData();
        }catch(APIException ex){
            // The counter was already reset, so after a failure the next attempt waits a full
            // period.
            System.out.print("Failed to upload data to Galnerex! " + ex.getMessage());
        }
    }
}
