/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.CachedServerIcon;

public interface Server {

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    CachedServerIcon getServerIcon();

    String getVersion();

    String getBukkitVersion();

    String getIp();

    int getPort();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();

    List<World> getWorlds();

    Player getPlayer(UUID id);

    PluginCommand getPluginCommand(String name);
}
