/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit.command;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (executor == null || !Bukkit.getPluginManager().isPluginEnabled(owningPlugin.getName())) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "': " + owningPlugin.getName() + " is disabled.");
            return true;
        }
        return executor.onCommand(sender, this, commandLabel, args);
    }
}
