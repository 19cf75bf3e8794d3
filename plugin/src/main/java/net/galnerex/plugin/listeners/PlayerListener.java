package net.galnerex.plugin.listeners;

import net.galnerex.plugin.Galnerex;
import net.galnerex.plugin.util.Date;
import net.galnerex.plugin.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Player listener handles events such as player
 * join and quit and is responsible for tracking
 * the player time and sending update notices
 *
 */
public class PlayerListener implements Listener {

	/**
	 * Galnerex plugin instance
	 */
	private Galnerex plugin;

	/**
	 * Constructor
	 * @param plugin instance of the master class
	 */
	public PlayerListener(Galnerex plugin) {
		this.plugin = plugin;
	}

	/**
	 * Listens to player join events and
	 * alerts players if they are an op
	 * and the plugin has update
	 *
	 * @param event the join event
	 */
	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		// This is final so the delayed tasks below can capture it.
		final Player p = event.getPlayer();

		// Check for any restart requirements
		if(this.plugin.getUpdater().restartRequired && (p.isOp() || p.hasPermission("galnerex.admin"))) {
			// The restart notice takes precedence over the out-of-date notice. Here op or admin
			// permission is enough, unlike the commands, which need both. The notice is sent 50
			// ticks later, about 2.5 s at 20 TPS.
			Bukkit.getScheduler().runTaskLater(this.plugin, new BukkitRunnable() {
				public void run() {
					p.sendMessage(Text.formatChatColour("&cGalnerex has been updated to &4" + PlayerListener.this.plugin.getUpdater().version + " &c Please restart your server to activate this update. You can view the changelog here: &4" + PlayerListener.this.plugin.getUpdater().versionUrl));
				}
			}, 50L);

		} else if(this.plugin.getConfig().getBoolean("checkUpdates") && (p.isOp() || p.hasPermission("galnerex.admin")) && this.plugin.getUpdater().updateAvailable()) {
			// This shows only when "checkUpdates" is true. It reads the cached updater state and
			// makes no new request.
			Bukkit.getScheduler().runTaskLater(this.plugin, new BukkitRunnable() {
				public void run() {
					p.sendMessage(Text.formatChatColour("&cGalnerex is out of date! Your version is &4" + Galnerex.version + " &cthe latest version is &4" + PlayerListener.this.plugin.getUpdater().version + " &cand can be downloaded at &4" + PlayerListener.this.plugin.getUpdater().versionUrl));
				}
			}, 50L);
		}

		// Send the player join
		this.plugin.getPlayerHandler().playerJoin(event.getPlayer(), Date.getUnixTimestamp());
	}

	/**
	 * Listens to player quit events and
	 * passes them to the player handler
	 *
	 * @param event the leaving event
	 */
	@EventHandler
	public void onPlayerQuit(PlayerQuitEvent event) {
		// The quit uses the same timestamp source as the join, so the handler can pair them.
		this.plugin.getPlayerHandler().playerQuit(event.getPlayer(), Date.getUnixTimestamp());
	}
}
