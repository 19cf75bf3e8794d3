/*
 * Gathers a snapshot of server statistics on each run and hands it, stamped with the current Unix
 * time, to the data uploader's addServerUsage. The snapshot holds online players by UUID and name,
 * loaded chunk and entity counts per world, TPS from the plugin's monitor, JVM memory figures and
 * the process CPU load from getCpuLoad.
 */
package net.galnerex.plugin.tasks;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.UUID;

import net.galnerex.plugin.Galnerex;
import net.galnerex.plugin.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class ServerTask implements Runnable {

	/**
	 * Plugin instance
	 */
	private final Galnerex plugin;

	/**
	 * Constructor
	 *
	 * @param plugin the plugin instance
	 */
	public ServerTask(Galnerex plugin) {
		this.plugin = plugin;
	}

	/**
	 * Gets plugin
	 */
	public Galnerex getPlugin() {
		return this.plugin;
	}

	@Override
	public void run() {
		if(this.plugin.getConfig().getBoolean("debug")) {
			System.out.println("[Galnerex] Querying server statistics");
		}

		// Build a list of players
		HashMap<UUID, String> players = new HashMap<UUID, String>();

		for (Player player : Bukkit.getOnlinePlayers()) {
		    players.put(player.getUniqueId(), player.getName());
		}

		// Build a list of loaded worlds and entities
		HashMap<String, HashMap<String, Integer>> worlds = new HashMap<String, HashMap<String, Integer>>();

		for(World world : Bukkit.getWorlds()) {
			HashMap<String, Integer> worldData = new HashMap<String, Integer>();

			// Each world name maps to its own map with exactly the keys chunks and entities.
			worldData.put("chunks", world.getLoadedChunks().length);
			worldData.put("entities", world.getEntities().size());

			worlds.put(world.getName(), worldData);
		}

		// Memory is passed in whole MiB by integer division; for example, a max of 2147483648
		// bytes becomes 2048, and any remainder under 1 MiB is dropped.
		this.plugin.getDataUploader().addServerUsage(
			Date.getUnixTimestamp(),
			players,
			this.plugin.getTPSMonitor().getTPS(),
			(int) (Runtime.getRuntime().maxMemory() / 1024 / 1024),
			(int) (Runtime.getRuntime().totalMemory() / 1024 / 1024),
			(int) (Runtime.getRuntime().freeMemory() / 1024 / 1024),
			this.getCpuLoad(),
			worlds
		);
	}

	/**
	 * Gets the current CPU load in %
	 *
	 * @return the process CPU load, capped at 100
	 */
	private float getCpuLoad() {
		try {
			OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

			// Process CPU load
			float load = (float) operatingSystemMXBean.getProcessCpuLoad() * 100.0F;

			// getProcessCpuLoad gives a fraction, so 0.375 becomes 37.5; a negative value,
			// returned when the load is unavailable, clamps to 0.
			if(load > 100) {
				load = 100;
			} else if(load < 0) {
				load = 0;
			}

			return load;
		} catch(Exception ex) {
			// Any failure, such as the bean not being the com.sun type, reports 0 rather than
			// stopping the statistics run.
			return 0;
		}
	}
}
