/*
 * Handles the plugin's chat command by dispatching on the first argument to one of five
 * subcommands, with a usage listing shown when no argument is given or the argument is not
 * recognised. verify, reload and update need both galnerex.admin and operator status, while debug
 * and info turn away any Player, so only non-player senders such as the console can use them. Work
 * that calls the remote API (verify, info and a forced upload) runs in an asynchronous scheduler
 * task, which reports the result back to the sender. A successful verify stores the key in the
 * static Galnerex.privateKey and in the config's serverKey entry, and update will not run while
 * that key is empty.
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

    public CommandGalnerex(Galnerex p)
    {
        this.plugin = p;
    }

   /**
    * Always returns true, so Bukkit never prints the command's own usage text, even for an unknown
    * subcommand.
    */
   @Override
    public boolean onCommand(final CommandSender sender, Command cmd, String label, final String[] args)
   {
       
       //Check that there are arguments / what the argument is and run the appropriate method
       if(args.length == 0)
       {
           main(sender, cmd, label, args);
           return true;
       }
       // Matching ignores case and surrounding whitespace, so "VERIFY " reaches verify; any other
       // first word gets the usage listing.
       switch (args[0].toLowerCase().trim()) {
           case "verify":
               verify(sender, cmd, label, args);
               break;
           case "reload":
               reload(sender, cmd, label, args);
               break;
           case "update":
               update(sender, cmd, label, args);
               break;
           case "debug":
               debug(sender, cmd, label, args);
               break;
           case "info":
               info(sender, cmd, label, args);
               break;
           default:
               main(sender, cmd, label, args);
               break;
       }
       return true;
   }

   private void main(CommandSender sender, Command cmd, String label, String[] args)
   {
       sender.sendMessage(Text.formatChatColour("&8============ [ &cGalnerex &8] ============"));
       sender.sendMessage(Text.formatChatColour("&cCommand usage: &4/" + label + " <subcommand>"));
       sender.sendMessage(Text.formatChatColour("&8- &cverify &8Verifies your server key"));
       sender.sendMessage(Text.formatChatColour("&8- &cinfo &8Fetch information about Galnerex"));
       sender.sendMessage(Text.formatChatColour("&8- &creload &8Reloads the Galnerex plugin"));
       sender.sendMessage(Text.formatChatColour("&8- &cupdate &8Checks for recent plugin"));
   }

   private void verify(CommandSender sender, Command cmd, String label, final String[] args)
   {
       // Both checks must pass: the sender needs galnerex.admin and must also be an operator.
       if(!sender.hasPermission("galnerex.admin") || !sender.isOp())
       {
           sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
           return;
       }

       // A length of 1 means only the word "verify" was given; any arguments after the key are
       // ignored.
       if(args.length == 1)
       {
           sender.sendMessage(ChatColor.RED + "Invalid command usage " + ChatColor.DARK_RED + "/" + label + " verify <private key>");
           return;
       }

       // The API call runs off the main server thread so the tick is not held up; sender and args
       // are captured by the anonymous Runnable.
       Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable(){
           
           
           @Override
           public void run() {
               try{
                   Poll data = plugin.verifyServer(args[1]);
                   if(data.success)
                   {
                       // The key is stored only after the API reports success, so a failed attempt
                       // leaves the previous key and config unchanged.
                       Galnerex.privateKey = args[1];
                       plugin.getConfig().set("serverKey",args[1]);
                       // Saving writes serverKey to the config file, so the key is still there
                       // after a restart.
                       plugin.saveConfig();
                       sender.sendMessage(ChatColor.RED + "Your server has been successfully verified!");
                   }else{
                       sender.sendMessage(ChatColor.RED + "Failed to verify your server. " + data.message);
                   }
               }catch(APIException ex){
                   // API failures end here as a chat message and do not propagate out of the task.
                   sender.sendMessage(ChatColor.RED + ex.getMessage());
               }
           }
       });
   }

   private void reload(CommandSender sender, Command cmd, String label, String[] args)
   {
       if(!sender.hasPermission("galnerex.admin") || !sender.isOp())
       {
           sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
           return;
       }

       // Disabling and then enabling this same plugin runs its shutdown and startup logic again.
       Bukkit.getPluginManager().disablePlugin(plugin);
       Bukkit.getPluginManager().enablePlugin(plugin);
   }

   private void update(final CommandSender sender, Command cmd, String label, String[] args)
   {
        if(!sender.hasPermission("galnerex.admin") || !sender.isOp())
        {
           sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
           return;
        }

        if(Galnerex.privateKey.isEmpty())
        {
            sender.sendMessage(ChatColor.RED + "No private key was specified");
            return;
        }

       // check receives a callback that reads checkFailed, updateAvailable, version and versionUrl
       // from the updater, so it depends on check having set them before the callback runs.
       plugin.getUpdater().check(new Runnable()
       {
           @Override
           public void run() {
               if(plugin.getUpdater().checkFailed){
                   sender.sendMessage(ChatColor.RED + "Failed to check for updates, see the console");
               }else if(plugin.getUpdater().updateAvailable()){
                   // The current version in this message is the fixed text 1.1.0; only the latest
                   // version and its download URL come from the updater.
                   sender.sendMessage(Text.formatChatColour("&cGalnerex is out of date! Your version is &41.1.0 &cthe latest version is &4" + plugin.getUpdater().version + " &cand can be downloaded at &4" + plugin.getUpdater().versionUrl));
               }else{
                   sender.sendMessage(ChatColor.RED + "Galnerex is up to date!");
               }
           }

       });

   }

   private void debug(CommandSender sender, Command cmd, String label, String[] args)
   {
       // Every Player is refused here whatever their permissions; only non-player senders get
       // past.
       if(sender instanceof Player)
       {
           sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
           return;
       }

       // A second argument of "force", in any case, starts an immediate upload and skips the
       // player count; anything else, or no second argument, prints how many players the handler
       // tracks.
       if(args.length > 1 && args[1].equalsIgnoreCase("force"))
       {
           Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable() {
               @Override
               public void run() {
                    try {
                        plugin.getDataUploader().uploadData();
                    }catch(APIException ex){
                        sender.sendMessage(ChatColor.RED + ex.getMessage());
                    }
               }
           });

           return;
       }

       sender.sendMessage("Players in handler: " + plugin.getPlayerHandler().getPlayers().size());

   }

    private void info(final CommandSender sender, Command cmd, String label, String[] args)
    {
        if(sender instanceof Player)
        {
            sender.sendMessage(ChatColor.RED + "Sorry, you do not have permission to use this command!");
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, new Runnable(){

            @Override
            public void run() {
                try{
                    // Uses whatever key is currently stored; on success the response message is
                    // shown as the linked server.
                    Poll data = plugin.getInfo(Galnerex.privateKey);
                    if(data.success)
                    {
                        sender.sendMessage(Text.formatChatColour("&8============ [ &cGalnerex &8] ============"));
                        sender.sendMessage(Text.formatChatColour("&cVersion: &41.1.0"));
                        sender.sendMessage(Text.formatChatColour("&cLinked To Server: &4"+data.message));
                    }else{
                        sender.sendMessage(ChatColor.RED + "Failed to contact API. " + data.message);
                    }
                }catch(APIException ex){
                    sender.sendMessage(ChatColor.RED + ex.getMessage());
                }
            }
        });
    }
}
