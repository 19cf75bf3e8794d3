/*
 * Finds a player's client protocol version by asking whichever supported protocol plugin is
 * enabled.
 */
package net.galnerex.plugin.util;

import net.galnerex.plugin.Galnerex;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import protocolsupport.api.ProtocolSupportAPI;

import us.myles.ViaVersion.api.ViaVersion;

public class PlayerUtil {
	
	public static int getPlayerVersion(Player player) {
		PluginManager pm = Bukkit.getPluginManager();
		// Plugins are checked in a fixed order and the first enabled one answers, so ViaVersion
		// takes priority over ProtocolSupport and ProtocolLib.
		if (pm.isPluginEnabled("ViaVersion"))
			return ViaVersion.getInstance().getPlayerVersion(player);
		if (pm.isPluginEnabled("ProtocolSupport"))
			return ProtocolSupportAPI.getProtocolVersion(player).getId();
		if (pm.isPluginEnabled("ProtocolLib"))
			return Galnerex.protocolManager.getProtocolVersion(player);
		// No protocol plugin available, version unknown
		return -1;
	}
}
