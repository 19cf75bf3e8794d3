/*
 * Routes the galnerex command's first argument, lowercased and trimmed, to one subcommand handler,
 * and shows the usage list when there is no argument or it is unknown. verify, reload, update and
 * report require the sender to be op and also hold galnerex.admin, while debug and info instead
 * refuse any Player sender. Handlers that call the API (verify, info, debug force) do so on an
 * asynchronous scheduler task and reply to the sender from there. update goes through the
 * updater's callback check, which runs asynchronously and reads checkFailed, availableUpdate,
 * version and versionUrl after check() has reset and refilled them.
 */
package net.galnerex.plugin.commands;

import net.galnerex.plugin.APIException;
import net.galnerex.plugin.Galnerex;
import net.galnerex.plugin.response.Poll;
import net.galnerex.plugin.util.Text;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandGalnerex implements CommandExecutor {

	private Galnerex plugin;

	public CommandGalnerex(Galnerex plugin) {
		this.plugin = plugin;
	}

	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
		// No arguments shows the usage list; this guard also makes reading args[0] below safe, so
		// every handler can assume args.length is at least 1.
		if(args.length == 0) {
			this.main(sender, cmd, label, args);
			return true;
		}

		switch(args[0].toLowerCase().trim()) {
			case "verify":
				this.verify(sender, cmd, label, args);
				break;
			case "reload":
				this.reload(sender, cmd, label, args);
				break;
			case "update":
				this.update(sender, cmd, label, args);
				break;
			case "debug":
				this.debug(sender, cmd, label, args);
				break;
			case "report":
				this.report(sender, cmd, label, args);
				break;
			case "info":
				this.info(sender, cmd, label, args);
				break;
			default:
				this.main(sender, cmd, label, args);
				break;
		}
		// Always true, so Bukkit never prints its own usage message, even for unknown subcommands,
		// which already received the usage list.
		return true;
	}

	/**
	 * Main command usage
	 */
	private void main(CommandSender sender, Command cmd, String label, String[] args) {
		sender.sendMessage(Text.formatChatColour("&8============ [ &cGalnerex &8] ============"));
		sender.sendMessage(Text.formatChatColour("&cCommand usage: &4/" + label + " <subcommand>"));

		sender.sendMessage(Text.formatChatColour("&8- &cverify &8Verifies your server key"));
		sender.sendMessage(Text.formatChatColour("&8- &cinfo &8Fetch information about Galnerex"));
		sender.sendMessage(Text.formatChatColour("&8- &creload &8Reloads the Galnerex plugin"));
		sender.sendMessage(Text.formatChatColour("&8- &cupdate &8Checks for recent plugin"));
		sender.sendMessage(Text.formatChatColour("&8- &creport &8Dumps information for debugging"));
	}

	/**
	 * Verify command
	 */
	private void verify(final CommandSender sender, Command cmd, String label, final String[] args) {
		// Both the permission node and op status are required; an op without galnerex.admin is
		// refused, as is a non-op holding the node.
		boolean permitted = sender.hasPermission("galnerex.admin") && sender.isOp();

		if(!permitted) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

		// args.length is at least 1 here, so a length of 1 means the key is missing; any arguments
		// after the key are ignored.
		if(args.length == 1) {
			sender.sendMessage(ChatColor.RED + "Invalid command usage " + ChatColor.DARK_RED + "/" + label + " verify <private key>");
			return;
		}

		Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
			@Override
			public void run() {
		    	try {
		    		Poll data = CommandGalnerex.this.plugin.verifyServer(args[1]);

		    		// The key is stored in memory and in the config under serverKey only after the
		    		// API accepts it, so a rejected key leaves the previous one in place;
		    		// saveConfig writes the change to disk.
		    		if(data.success) {
		    			Galnerex.privateKey = args[1];
		    			CommandGalnerex.this.plugin.getConfig().set("serverKey", args[1]);
		    			CommandGalnerex.this.plugin.saveConfig();

		    			sender.sendMessage(ChatColor.RED + "Your server has been successfully verified!");
		    		} else {
		    			sender.sendMessage(ChatColor.RED + "Failed to verify your server. " + data.message);
		    		}
		    	} catch(APIException ex) {
		    		sender.sendMessage(ChatColor.RED + ex.getMessage());
		    	}
			}
		});
	}

	/**
	 * Dumps a debugging report to the plugin folder
	 */
	private void report(CommandSender sender, Command cmd, String label, String[] args) {
		boolean permitted = sender.hasPermission("galnerex.admin") && sender.isOp();

		if(!permitted) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

		// Only the bare subcommand is accepted; report followed by anything else prints the usage
		// instead of dumping.
		if(args.length != 1) {
			sender.sendMessage(ChatColor.RED + "Invalid command usage " + ChatColor.DARK_RED + "/" + label + " report");
			return;
		}

		this.plugin.generateReport();
    	sender.sendMessage(ChatColor.RED + "Data has been dumped to the plugin folder!");
	}

	/**
	 * Reload command
	 */
	private void reload(CommandSender sender, Command cmd, String label, String[] args) {
		boolean permitted = sender.hasPermission("galnerex.admin") && sender.isOp();

		if(!permitted) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

    	// Disabling and then enabling the same plugin instance runs its shutdown and startup
    	// again; there is no usage check, so extra arguments are ignored.
    	Bukkit.getPluginManager().disablePlugin(this.plugin);
    	Bukkit.getPluginManager().enablePlugin(this.plugin);
	}

	/**
	 * Check for updates
	 */
	private void update(final CommandSender sender, Command cmd, String label, String[] args) {
		boolean permitted = sender.hasPermission("galnerex.admin") && sender.isOp();

		if(!permitted) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

		// No check is started without a stored key, since Updater.check sends privateKey to
		// validateServer.
		if(Galnerex.privateKey.isEmpty()) {
			sender.sendMessage(ChatColor.RED + "No private key was specified");
			return;
		}

		this.plugin.getUpdater().check(new Runnable() {
			@Override
			public void run() {
		    	// checkFailed is tested first because a failed check also leaves availableUpdate
		    	// false, which would otherwise be reported as up to date.
		    	if(CommandGalnerex.this.plugin.getUpdater().checkFailed) {
		    		sender.sendMessage(ChatColor.RED + "Failed to check for updates, see the console");
		    	} else if(CommandGalnerex.this.plugin.getUpdater().updateAvailable()) {
		    		sender.sendMessage(Text.formatChatColour("&cGalnerex is out of date! Your version is &4" + Galnerex.version + " &cthe latest version is &4" + CommandGalnerex.this.plugin.getUpdater().version + " &cand can be downloaded at &4" + CommandGalnerex.this.plugin.getUpdater().versionUrl));
		    	} else {
		    		sender.sendMessage(ChatColor.RED + "Galnerex is up to date!");
		    	}
			}
		});
	}

	/**
	 * Used for debugging the plugin
	 */
	private void debug(final CommandSender sender, Command cmd, String label, String[] args) {
		// Only non-player senders, such as the console, may use debug.
		if(sender instanceof Player) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

		// debug force uploads the collected data at once on an async task; any other second
		// argument, or none, just prints how many players the player handler tracks.
		if(args.length > 1 && args[1].equalsIgnoreCase("force")) {
			Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
				@Override
				public void run() {
			    	try {
			    		CommandGalnerex.this.plugin.getDataUploader().uploadData();
			    	} catch(APIException ex) {
			    		sender.sendMessage(ChatColor.RED + ex.getMessage());
			    	}
				}
			});

		} else {
			sender.sendMessage("Players in handler: " + this.plugin.getPlayerHandler().getPlayers().size());
		}
	}

	/**
	 * Fetches info from the API such as server name
	 */
	private void info(final CommandSender sender, Command cmd, String label, String[] args) {
		if(sender instanceof Player) {
			sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
			return;
		}

		Bukkit.getScheduler().runTaskAsynchronously(this.plugin, new Runnable() {
			@Override
			public void run() {
		    	try {
		    		// The info request reuses the stored private key; on success the API's message
		    		// field is shown as the name of the linked server.
		    		Poll data = CommandGalnerex.this.plugin.getInfo(Galnerex.privateKey);

		    		if(data.success) {
		    			sender.sendMessage(Text.formatChatColour("&8============ [ &cGalnerex &8] ============"));
		    			sender.sendMessage(Text.formatChatColour("&cVersion: &4" + Galnerex.version));
		    			sender.sendMessage(Text.formatChatColour("&cLinked To Server: &4" + data.message));
		    		} else {
		    			sender.sendMessage(ChatColor.RED + "Failed to contact API. " + data.message);
		    		}
		    	} catch(APIException ex) {
		    		sender.sendMessage(ChatColor.RED + ex.getMessage());
		    	}
			}
		});
	}
}
