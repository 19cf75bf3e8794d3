/*
 * Turns '&'-prefixed colour codes in a string into Bukkit chat colour codes.
 */
package net.galnerex.plugin.util;

import org.bukkit.ChatColor;

public class Text {
	public static String formatChatColour(String s) {
		return ChatColor.translateAlternateColorCodes('&', s);
	}
}
