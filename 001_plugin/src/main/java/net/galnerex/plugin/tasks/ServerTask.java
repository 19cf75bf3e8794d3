/*
 * Takes a snapshot of server usage each time it runs and hands it to the data uploader. The
 * snapshot holds online players mapped from UUID to name, the averaged TPS from the monitor, the
 * JVM's maximum, total and free memory, and the process CPU load. Memory figures are divided down
 * to whole mebibytes, truncating, so 1,610,612,736 bytes becomes 1536. A console line is printed
 * first when debug is enabled.
 */
package net.galnerex.plugin.tasks;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.UUID;

import net.galnerex.plugin.Galnerex;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ServerTask implements Runnable {

    private final Galnerex plugin;

    public ServerTask(Galnerex plugin)
    {
        this.plugin = plugin;
    }

    public Galnerex getPlugin()
    {
        return plugin;
    }

    @Override
    public void run() {

        if(plugin.getConfig().getBoolean("debug"))
        {
            System.out.println("[Galnerex] Querying server statistics");
        }

        //Get current player names
        HashMap<UUID, String> players = new HashMap<UUID, String>();
        for(Player player : Bukkit.getOnlinePlayers()){
            players.put(player.getUniqueId(), player.getName());
        }

        //Pass server usage to the data uploader
        plugin.getDataUploader().addServerUsage(
                Date.getUnixTimestamp(),
                players,
                plugin.getTPSMonitor().getTPS(),
                (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024),
                (int) (Runtime.getRuntime().totalMemory() / 1024 /1024),
                (int) (Runtime.getRuntime().freeMemory() / 1024 /1024),
                getCpuLoad()
        );

    }

    //Gets the CPU load of the Java process as a percentage, capped at 100; 0 if unavailable
    private float getCpuLoad(){
        try{
            // The cast needs a JVM whose MXBean implements the com.sun.management interface; if it
            // does not, the resulting exception is caught and 0 is returned.
            OperatingSystemMXBean operatingSystemMXBean = (com.sun.management.OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
            // getProcessCpuLoad gives a fraction, so 0.237 becomes 23.7; a negative result,
            // meaning no reading, is clamped to 0 on the next line.
            final float load = (float) operatingSystemMXBean.getProcessCpuLoad() * 100;
            return load < 0 ? 0 : load > 100 ? 100 : load;
        }catch(Exception ex){
            return 0;
        }
    }
}
