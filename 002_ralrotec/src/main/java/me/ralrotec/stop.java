/*
 * A Bukkit plugin providing the stoppen command: with no argument it kicks every online player,
 * runs save-all as the console, then shuts the server down a few ticks later, while the argument
 * reload rereads the config. onEnable seeds the config with default messages through loadConfig.
 * onCommand reads those messages fresh on every call, so a reload takes effect on the next
 * command.
 */
package me.ralrotec;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class stop extends JavaPlugin implements Listener {


    @Override
    public void onEnable() {
        System.out.println("[cStopper] Aktiviert.");
        loadConfig();
        
    }

    @Override
    public void onDisable() {
    System.out.println("[cStopper] Deaktiviert.");
    
    }
    
    @Override
    public boolean onCommand(CommandSender p, Command cmd, String commandLabel, String[] args){

        if(cmd.getName().equalsIgnoreCase("stoppen")){
            // Messages are fetched on each call rather than cached, which is why reloadConfig
            // alone changes them; replaceAll turns every & into §, so "&cFehler" is sent in red.
            String stopv = getConfig().getString("Server.Stop.Verwendung").replaceAll("&", "§");
            String stopm = getConfig().getString("Server.Stop.StopMessage").replaceAll("&", "§");
            String stopp = getConfig().getString("Server.Stop.Permissions").replaceAll("&", "§");
            String stopr = getConfig().getString("Server.Stop.Reload").replaceAll("&", "§");
            String stopf = getConfig().getString("Server.Stop.FalscheEingabe").replaceAll("&", "§");

            // Two or more arguments only print the usage line; neither later branch matches that
            // count, so execution falls through to the final return true.
            if(args.length > 1){
                p.sendMessage(stopv);

            }

            if(args.length == 1){
                // Any other single argument, case ignored, gets the wrong-argument message
                // whatever the sender's permissions.
                if(args[0].equalsIgnoreCase("reload")){
                    if(p.hasPermission("server.stop.reload")){
                        this.reloadConfig();
                        p.sendMessage(stopr);
                    }else{p.sendMessage(stopp);}
                
                }else{p.sendMessage(stopf);}
            
            
            }
            
            if(args.length == 0){
                if(p.hasPermission("server.stop")){
                for (Player on : Bukkit.getOnlinePlayers()) {
                        on.kickPlayer(stopm);
                }
                        
                        // save-all is issued as the console sender, so it runs no matter who typed
                        // the command.
                        getServer().dispatchCommand(getServer().getConsoleSender(), "save-all");
                        
                        
                        // shut down a few ticks later so the save can run first
                        getServer().getScheduler().runTaskLater(this, new Runnable() {

                        @Override
                        public void run() {
                            
                            // The delay of 5L is in server ticks, about a quarter second at the
                            // normal 20 ticks per second.
                            Bukkit.getServer().shutdown();

                        }
                    }, 5L);
   
                // Both returns yield true, so Bukkit never shows the command's usage text.
                return true;
        
                }else{p.sendMessage(stopp);}
            
            }
            
                } return true;
        
    }
    
           
    /**
     * copyDefaults(true) copies only the keys missing from the file, and saveConfig writes
     * config.yml, so messages already edited there are kept.
     */
    public void loadConfig() {
    
        String path1 = "Server.Stop.StopMessage";
          getConfig().addDefault(path1, "&7[Server] &7Der Server wurde gestoppt. Wir kommen gleich wieder!");
          
          String path2 = "Server.Stop.Verwendung";
          getConfig().addDefault(path2, "&cVerwendung: &b/stoppen <reload>");
          
          String path3 = "Server.Stop.Permissions";
          getConfig().addDefault(path3, "&cFehler: Fehlende Berechtigung!");
          
          String path5 = "Server.Stop.Reload";
          getConfig().addDefault(path5, "&7[Server] &7cStopper config Reloaded");
          
          String path6 = "Server.Stop.FalscheEingabe";
          getConfig().addDefault(path6, "&cFehler: Falsches Argument!");
          
          String path7 = "Server.Stop.Info";
         getConfig().addDefault(path7, "#ColorCodes can be used! Permissions: >server.stop< to Stop the Server. >server.stop.reload< to Reload the Config");
           
         getConfig().options().header("cStopper by ExampleDev v1.0 | BukkitVersion 1.6.1 Dev. Build");
        

         getConfig().options().copyDefaults(true);
        saveConfig();
    
    }
}
