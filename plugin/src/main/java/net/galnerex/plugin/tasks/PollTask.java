/*
 * Refreshes the updater's poll response from the backend; each run first clears Galnerex.validated
 * and stops there when no private key is set.
 */
package net.galnerex.plugin.tasks;

import net.galnerex.plugin.Galnerex;

public class PollTask implements Runnable {

    private final Galnerex plugin;

    public PollTask(Galnerex plugin)
    {
        this.plugin = plugin;
    }

    public Galnerex getPlugin()
    {
        return plugin;
    }

    @Override
    public void run() {
        // Reset before the key check, so validated stays false while no key is configured.
        Galnerex.validated = false;

        if(plugin.getConfig().getBoolean("debug"))
        {
            System.out.println("[Galnerex] Polling backend network");
        }

        if(Galnerex.privateKey.isEmpty())
        {
            return;
        }

        plugin.getUpdater().check();
    }
}
