/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
