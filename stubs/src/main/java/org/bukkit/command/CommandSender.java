/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    String getName();

    boolean isOp();

    boolean hasPermission(String name);
}
