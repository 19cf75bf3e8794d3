/*
 * Reacts to players joining and leaving. Operators and holders of galnerex.admin get a chat notice
 * on join, 50 ticks later: either that a downloaded update needs a restart or, if checkUpdates is
 * enabled, that a newer version exists. The pending-restart notice takes precedence over the
 * update notice. Every join and every quit is passed to the player handler together with the
 * current Unix timestamp.
 */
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

public class PlayerListener implements Listener {

    private Galnerex plugin;

    public PlayerListener(Galnerex p){
        this.plugin = p;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event){
        final Player p = event.getPlayer();
        // Unlike the commands, either operator status or galnerex.admin is enough here. A
        // pending restart takes precedence over the ordinary out-of-date notice.
        if(plugin.getUpdater().restartRequired && (p.isOp() || p.hasPermission("galnerex.admin"))){
            // 50 ticks is two and a half seconds at the normal rate of 20 ticks per second; the
            // player is captured in a final local so the delayed task can message them.
            Bukkit.getScheduler().runTaskLater(plugin, new BukkitRunnable(){
                @Override
                public void run() {
                    p.sendMessage(Text.formatChatColour("&cGalnerex has been updated to &4" + plugin.getUpdater().version + " &c Please restart your server to activate this update. You can view the changelog here: &4"+plugin.getUpdater().versionUrl));
                }
            }, 50);
        }
        else if(plugin.getConfig().getBoolean("checkUpdates") && (p.isOp() || p.hasPermission("galnerex.admin"))){
            if(plugin.getUpdater().updateAvailable()){
                Bukkit.getScheduler().runTaskLater(plugin, new BukkitRunnable(){
                    @Override
                    public void run() {
                        p.sendMessage(Text.formatChatColour("&cGalnerex is out of date! Your version is &41.1.0 &cthe latest version is &4" + plugin.getUpdater().version + " &cand can be downloaded at &4" + plugin.getUpdater().versionUrl));
                    }
                }, 50);
            }
        }

        //Update the stats
        ((Galnerex) plugin).getPlayerHandler().playerJoin(event.getPlayer(), Date.getUnixTimestamp());
    }

    /**
     * Records the leaving player with the same timestamp source as the join, through the same
     * handler.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event){
        ((Galnerex) plugin).getPlayerHandler().playerQuit(event.getPlayer(), Date.getUnixTimestamp());
    }
}
