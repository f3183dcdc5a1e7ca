/*
 * Runs a chat management plugin. It registers itself as its own event listener, writes default
 * message texts into the config, and answers the cc, chatmanager, broadcast, filter and globalmute
 * commands from one onCommand method. Several handlers act on each AsyncPlayerChatEvent: word
 * filtering, turning messages that start with 7 into commands, PermissionsEx-based formatting, an
 * anti-spam cooldown and the global mute. The handlers share two pieces of state: the globalmute
 * flag toggled by the command, and the spamtimer map, which is filled on enable and join and
 * cleared on quit. Config texts are read on each use, so edits and reloads apply at once, with &
 * in the stored text turned into § colour codes.
 */
package me.ralrotec;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;
import ru.tehkode.permissions.bukkit.PermissionsEx;

public class cChatManager extends JavaPlugin
  implements Listener
{
  /**
   * Shared between the globalmute command, which flips it, and the chat handlers, which cancel
   * messages while it is true. It lives only in memory, so each enable starts unmuted.
   */
  boolean globalmute = false;
  // 1 = player may chat, 2 = player is in the anti-spam cooldown
  ConcurrentHashMap<Player, Integer> spamtimer = new ConcurrentHashMap<Player, Integer>();
  
  /**
   * The PermissionsEx key written here is what onSchreib checks on each chat, so prefix and suffix
   * formatting is on only when that plugin was loaded at startup. Players already online, as after
   * a server reload, get state 1 so their next message starts a normal cooldown.
   */
  public void onEnable()
  {
    System.out.println("[ChatManager] Aktiviert!");
    getServer().getPluginManager().registerEvents(this, this);
    loadConfig();
    if (getServer().getPluginManager().getPlugin("PermissionsEx") != null)
    {
      getConfig().set("PermissionsEx", true);
      saveConfig();
      System.out.println("PERMISSIONSEX DETECTET");
    }
    else
    {
      getConfig().set("PermissionsEx", false);
      saveConfig();
      System.out.println("PERMISSIONSEX NOT DETECTET");
    }
    for (Player pp : Bukkit.getOnlinePlayers())
    {
      this.spamtimer.put(pp, 1);
    }
  }
  
  /**
   * Stores the PermissionsEx flag again, using the same check as onEnable, and saves the config.
   */
  public void onDisable()
  {
    System.out.println("[ChatManager] Deaktiviert!");
    if (getServer().getPluginManager().getPlugin("PermissionsEx") != null)
    {
      getConfig().set("PermissionsEx", true);
      saveConfig();
    }
    else
    {
      getConfig().set("PermissionsEx", false);
      saveConfig();
    }
  }
  
  /**
   * Dispatches on cmd.getName() through independent if blocks, each gated by its own permission.
   * Senders without that permission get the chatmanager.keinepermissions text. Returning true in
   * every case means Bukkit never prints the command's usage line.
   */
  public boolean onCommand(CommandSender pl, Command cmd, String commandLabel, String[] args)
  {
    // Read once up front because every command block reuses it for the no-permission reply.
    String kp = getConfig().getString("chatmanager.keinepermissions").replaceAll("&", "§");
    if (cmd.getName().equalsIgnoreCase("cc")) {
      if (pl.hasPermission("chatmanager.cc"))
      {
        if (args.length == 0)
        {
          // Players without chatmanager.cc.bypass get 100 empty lines that push old chat off
          // screen, then the notice. Bypass holders only see the notice naming who cleared the
          // chat.
          for (Player t : Bukkit.getOnlinePlayers())
          {
            if (!t.hasPermission("chatmanager.cc.bypass"))
            {
              for (int line = 0; line < 100; line++) {
                t.sendMessage("");
              }
              String nachricht = getConfig().getString("chatclear.nachricht").replaceAll("&", "§").replaceAll(
                "%player%", pl.getName());
              t.sendMessage(nachricht);
            }
            else
            {
              String nachricht = getConfig().getString("chatclear.nachricht").replaceAll("&", "§").replaceAll(
                "%player%", pl.getName());
              t.sendMessage(nachricht);
            }
          }
        }
        else
        {
          String falsch = getConfig().getString("chatclear.usage").replaceAll("&", "§");
          pl.sendMessage(falsch);
        }
      }
      else {
        pl.sendMessage(kp);
      }
    }
    if (cmd.getName().equalsIgnoreCase("chatmanager")) {
      if (pl.hasPermission("chatmanager.command")) {
        if (args.length == 1)
        {
          if (args[0].equalsIgnoreCase("reload"))
          {
            reloadConfig();
            String reloaded = getConfig().getString("chatmanager.reload").replaceAll("&", "§");
            pl.sendMessage(reloaded);
          }
          else if (args[0].equalsIgnoreCase("version"))
          {
            pl.sendMessage("§fChatManager Version: 5.0");
          }
          else
          {
            String info = getConfig().getString("chatmanager.usage").replaceAll("&", "§");
            pl.sendMessage(info);
          }
        }
        else
        {
          String info = getConfig().getString("chatmanager.usage").replaceAll("&", "§");
          pl.sendMessage(info);
        }
      }
      else {
        pl.sendMessage(kp);
      }
    }
    if (cmd.getName().equalsIgnoreCase("broadcast")) {
      if (pl.hasPermission("chatmanager.broadcast"))
      {
        if (args.length > 0)
        {
          String toBroadcast = "";
          // Each argument has its & codes translated and is followed by a space. So /broadcast
          // &aHi all yields "§aHi all ", trailing space included, for the %message% slot.
          for (int i = 0; i < args.length; i++) {
            toBroadcast = toBroadcast + ChatColor.translateAlternateColorCodes('&', args[i]) + " ";
          }
          // quoteReplacement stops a $ or \ in the text from being read as a group reference by
          // replaceAll. The later & to § pass also converts any & left in the format.
          Bukkit.broadcastMessage(
            getConfig().getString("chatmanager.broadcastformat").replaceAll("%message%", Matcher.quoteReplacement(toBroadcast)).replaceAll("&",
              "§"));
        }
        else
        {
          pl.sendMessage(getConfig().getString("chatmanager.broadcastfail").replaceAll("&", "§"));
        }
      }
      else {
        pl.sendMessage(kp);
      }
    }
    if (cmd.getName().equalsIgnoreCase("filter")) {
      if (pl.hasPermission("chatmanager.filter")) {
        if (args.length == 2)
        {
          if (args[0].equalsIgnoreCase("add"))
          {
            // Words are stored and checked in lower case. So /filter add BaD stores "bad", and a
            // later /filter add bad is refused with chatfilter.fail. The reply still echoes the
            // word as typed.
            if (!getConfig().getStringList("chatfilter.words").contains(args[1].toLowerCase()))
            {
              List<String> filter = getConfig().getStringList("chatfilter.words");
              filter.add(args[1].toLowerCase());
              // The list is written back and saved at once, and onChas rereads it on each message,
              // so the change takes effect without a reload.
              getConfig().set("chatfilter.words", filter);
              saveConfig();
              pl.sendMessage(getConfig().getString("chatfilter.command.added").replaceAll("%word%", Matcher.quoteReplacement(args[1])).replaceAll(
                "&", "§"));
            }
            else
            {
              pl.sendMessage(getConfig().getString("chatfilter.fail").replaceAll("&", "§"));
            }
          }
          else if (args[0].equalsIgnoreCase("remove"))
          {
            // Removal also matches the lower-cased word, so any casing of a stored word removes
            // it.
            if (getConfig().getStringList("chatfilter.words").contains(args[1].toLowerCase()))
            {
              List<String> filter = getConfig().getStringList("chatfilter.words");
              filter.remove(args[1].toLowerCase());
              getConfig().set("chatfilter.words", filter);
              saveConfig();
              pl.sendMessage(getConfig().getString("chatfilter.command.removed").replaceAll("%word%", Matcher.quoteReplacement(args[1])).replaceAll(
                "&", "§"));
            }
            else
            {
              pl.sendMessage(getConfig().getString("chatfilter.fail2").replaceAll("&", "§"));
            }
          }
          else {
            pl.sendMessage(getConfig().getString("chatfilter.command.fail").replaceAll("&", "§"));
          }
        }
        else if (args.length == 1)
        {
          // Each stored word is listed on its own line after the heading. An empty list gets
          // chatfilter.fail3 instead.
          if (args[0].equalsIgnoreCase("list"))
          {
            List<String> liste = getConfig().getStringList("chatfilter.words");
            if (!liste.isEmpty())
            {
              pl.sendMessage(getConfig().getString("chatfilter.command.list").replaceAll("&", "§"));
              for (String s : liste) {
                pl.sendMessage("§7- §f" + s);
              }
            }
            else
            {
              pl.sendMessage(getConfig().getString("chatfilter.fail3").replaceAll("&", "§"));
            }
          }
          else
          {
            pl.sendMessage(getConfig().getString("chatfilter.command.fail").replaceAll("&", "§"));
          }
        }
        else {
          pl.sendMessage(getConfig().getString("chatfilter.command.fail").replaceAll("&", "§"));
        }
      }
      else {
        pl.sendMessage(kp);
      }
    }
    if (cmd.getName().equalsIgnoreCase("globalmute")) {
      if (pl.hasPermission("chatmanager.globalmute.toggle")) {
        if (args.length == 0)
        {
          // With no arguments the flag flips and the whole server is told who changed it.
          if (!this.globalmute)
          {
            this.globalmute = true;
            String aktiv = getConfig().getString("globalmute.activated").replaceAll("&", "§").replaceAll("%player%",
              pl.getName());
            Bukkit.broadcastMessage(aktiv);
          }
          else if (this.globalmute)
          {
            this.globalmute = false;
            String deaktiv = getConfig().getString("globalmute.deactivated").replaceAll("&", "§").replaceAll("%player%",
              pl.getName());
            Bukkit.broadcastMessage(deaktiv);
          }
        }
        else if (args.length == 1)
        {
          // Only status gives a reply here; any other single argument produces no message. Two or
          // more arguments get the usage text.
          if (args[0].equalsIgnoreCase("status")) {
            pl.sendMessage("§6GlobalMute Status:§7 " + this.globalmute);
          }
        }
        else
        {
          String falsch = getConfig().getString("globalmute.usage").replaceAll("&", "§");
          pl.sendMessage(falsch);
        }
      }
      else {
        pl.sendMessage(kp);
      }
    }
    return true;
  }
  
  /**
   * Reads the word list afresh on each message and checks every word in turn, so several filtered
   * words in one message are each masked. Messages from holders of chatmanager.filter.bypass are
   * left unchanged.
   */
  @EventHandler
  public void onChas(AsyncPlayerChatEvent e)
  {
    List<String> words = getConfig().getStringList("chatfilter.words");
    for (String s : words) {
      // A literal, case-blind test and replacement: with the word "bad", "Hello BAD" becomes
      // "Hello ****".
      if ((e.getMessage().toLowerCase().contains(s)) && 
        (!e.getPlayer().hasPermission("chatmanager.filter.bypass"))) {
        e.setMessage(e.getMessage().replaceAll("(?iu)" + Pattern.quote(s), "****"));
      }
    }
  }
  
  // Messages starting with "7" are re-sent as commands
  @EventHandler
  public void onChate(AsyncPlayerChatEvent e)
  {
    Player p = e.getPlayer();
    // Cancelling first keeps the original text out of chat. Only the leading '7' becomes '/'.
    if (e.getMessage().startsWith("7"))
    {
      e.setCancelled(true);
      // Player.chat with text starting with '/' is handled by the server as a command from that
      // player, so "7spawn" runs /spawn.
      p.chat(e.getMessage().replaceFirst("7", "/"));
      e.setCancelled(true);
    }
  }
  
  /**
   * Each joining player starts in state 1, so their first message is allowed and starts the
   * cooldown. When joinleavemessage is false, the join line is replaced with an empty string.
   */
  @EventHandler
  public void onJoin2(PlayerJoinEvent e)
  {
    this.spamtimer.put(e.getPlayer(), 1);
    if (getConfig().getBoolean("chatmanager.joinleavemessage")) {
      e.setJoinMessage(getConfig().getString("chatmanager.joinmessage").replaceAll("%player%", e.getPlayer().getName()).replaceAll(
        "&", "§"));
    } else {
      e.setJoinMessage("");
    }
  }
  
  @EventHandler
  public void onQuit(PlayerQuitEvent e)
  {
    // Removing the entry on quit keeps players who left out of the map. A rejoin puts them back in
    // state 1.
    this.spamtimer.remove(e.getPlayer());
    if (getConfig().getBoolean("chatmanager.joinleavemessage")) {
      e.setQuitMessage(getConfig().getString("chatmanager.leavemessage").replaceAll("%player%",
        e.getPlayer().getName()).replaceAll("&", "§"));
    } else {
      e.setQuitMessage("");
    }
  }
  
  @EventHandler
  public void onSchreib(AsyncPlayerChatEvent e)
  {
    // Uses the flag onEnable stored, so this handler does nothing when PermissionsEx was absent at
    // startup, leaving the server's own format in place.
    if (getConfig().getBoolean("PermissionsEx"))
    {
      PermissionUser user = PermissionsEx.getUser(e.getPlayer());
      String pr = user.getPrefix();
      // Prefix and suffix come from PermissionsEx and have their & codes translated before they go
      // into the format.
      pr = ChatColor.translateAlternateColorCodes('&', pr);
      String su = user.getSuffix();
      su = ChatColor.translateAlternateColorCodes('&', su);
      // A message that another handler has already cancelled keeps its format; none of these
      // handlers sets a priority. Because the & to § pass runs after %message% is filled in, &
      // codes typed in chat also become colours.
      if (!e.isCancelled()) {
        // The message becomes part of a format string, so '%' and '$' must be escaped
        e.setFormat(
          getConfig().getString("chatmanager.format").replaceAll("%playername%", e.getPlayer().getName()).replaceAll(
            "%suffix%", su).replaceAll("%prefix%", pr).replaceAll("%message%",
            Matcher.quoteReplacement(e.getMessage().replace("%", "%%"))).replaceAll("&", "§"));
      }
    }
  }
  
  /**
   * Implements the cooldown with the spamtimer states. In state 1 the message goes through, the
   * player moves to 2 and the switch back is scheduled. In state 2 the message is cancelled for
   * players without chatmanager.antispam.bypass. During a global mute that cancel is silent, since
   * onChat already tells the player chat is muted. A player with no entry moves to state 2 without
   * a reset being scheduled here.
   */
  @EventHandler
  public void onChat1(AsyncPlayerChatEvent e)
  {
    final Player p = e.getPlayer();
    if (this.spamtimer.get(p) == null)
    {
      this.spamtimer.put(p, 2);
    }
    else if (this.spamtimer.get(p) == 2)
    {
      if (!p.hasPermission("chatmanager.antispam.bypass"))
      {
        if (!this.globalmute)
        {
          p.sendMessage(getConfig().getString("spam.antispam").replaceAll("&", "§"));
          e.setCancelled(true);
        }
        else
        {
          e.setCancelled(true);
        }
      }
    }
    else if (this.spamtimer.get(p) == 1)
    {
      this.spamtimer.put(p, 2);
      // spam.timer is in seconds and scheduling uses ticks at 20 per second, so the default of 10
      // gives a 200-tick delay. The task runs on the main thread and uses replace, so it does
      // nothing if the player quit and their entry was removed.
      getServer().getScheduler().scheduleSyncDelayedTask(this, new Runnable()
      {
        public void run()
        {
          cChatManager.this.spamtimer.replace(p, 1);
        }
      }, getConfig().getInt("spam.timer") * 20L);
    }
  }
  
  /**
   * While the global mute is on, messages from players without chatmanager.globalmute.bypass are
   * cancelled and their text emptied. The sender is then told with globalmute.chatfail.
   */
  @EventHandler
  public void onChat(AsyncPlayerChatEvent e)
  {
    Player p = e.getPlayer();
    if (this.globalmute) {
      if (!p.hasPermission("chatmanager.globalmute.bypass"))
      {
        e.setCancelled(true);
        e.setMessage("");
        String falsch = getConfig().getString("globalmute.chatfail").replaceAll("&", "§");
        p.sendMessage(falsch);
      }
    }
  }
  
  /**
   * addDefault only registers fallback values. copyDefaults(true) followed by saveConfig writes
   * any missing keys into the file and keeps values an admin has already changed. The %player%,
   * %message%, %word% and similar placeholders in these texts are filled in by the command and
   * event handlers.
   */
  public void loadConfig()
  {
    String path12 = "PermissionsEx";
    getConfig().addDefault(path12, false);
    String path1 = "chatclear.nachricht";
    getConfig().addDefault(path1, "&6Der Chat wurde von &7&l%player% &6gereinigt.");
    String path7 = "chatclear.usage";
    getConfig().addDefault(path7, "&6Verwendung: &7/cc");
    String path2 = "chatmanager.keinepermissions";
    getConfig().addDefault(path2, "&cFehler: Keine Permissions!");
    String path2es2 = "chatmanager.joinleavemessage";
    getConfig().addDefault(path2es2, true);
    String path2e2 = "chatmanager.joinmessage";
    getConfig().addDefault(path2e2, "&7&l%player% &6joined!");
    String path2ee = "chatmanager.leavemessage";
    getConfig().addDefault(path2ee, "&7&l%player% &6left!");
    String path3 = "chatmanager.reload";
    getConfig().addDefault(path3, "&6Config erflogreich reloaded.");
    String pathe = "chatmanager.usage";
    getConfig().addDefault(pathe, "&6Verwendung: &7/cm <reload|version>");
    String pathfe = "chatmanager.format";
    getConfig().addDefault(pathfe, "%prefix%%playername%&f: %suffix%%message%");
    String pathe2 = "chatmanager.broadcastformat";
    getConfig().addDefault(pathe2, "%message%");
    String pathe23 = "chatmanager.broadcastfail";
    getConfig().addDefault(pathe23, "&6Verwendung: &7/bc <message>");
    String path4 = "globalmute.activated";
    getConfig().addDefault(path4, "&6Der Globalmute wurde von &7&l%player% &6aktiviert!");
    String path5 = "globalmute.deactivated";
    getConfig().addDefault(path5, "&6Der Globalmute wurde von &7&l%player% &6deaktiviert!");
    String path6 = "globalmute.usage";
    getConfig().addDefault(path6, "&6Verwendung: &7//gm <status>");
    String path8 = "globalmute.chatfail";
    getConfig().addDefault(path8, "&cDer Globalmute ist immoment aktiviert!");
    String pathx = "spam.antispam";
    getConfig().addDefault(pathx, "&cBitte Spamme nicht!");
    String pathxe = "spam.timer";
    getConfig().addDefault(pathxe, 10);
    String pathxes = "chatfilter.fail";
    getConfig().addDefault(pathxes, "&cFehler: Dieses Wort ist &4bereits &cin der Chatfilter liste!");
    String pathxese = "chatfilter.fail2";
    getConfig().addDefault(pathxese, "&cFehler: Dieses Wort ist &4nicht &cin der Chatfilter liste!");
    String pathxeseaaes = "chatfilter.fail3";
    getConfig().addDefault(pathxeseaaes, "&cFehler: Keine Wörter in der Liste eingetragen.");
    String pathxesea = "chatfilter.command.added";
    getConfig().addDefault(pathxesea, "&6Das Wort &7'%word%' &6wurde zur der Chatfilter liste hinzugefügt!");
    String pathxeseaa = "chatfilter.command.removed";
    getConfig().addDefault(pathxeseaa, "&6Das Wort &7'%word%' &6wurde von der Chatfilter liste gelöscht!");
    String pathxeseaas = "chatfilter.command.list";
    getConfig().addDefault(pathxeseaas, "&6Folgende Wörter sind in der Chatfilter liste:");
    String pathxeseaass = "chatfilter.command.fail";
    getConfig().addDefault(pathxeseaass, "&6Verwendung: &7/filter <add|remove|list> <word>");
    
    getConfig().options().header(
      "ChatManager by ExampleDev 2.0 | Infos: %player% = Spielername Farbcodes: Funktionieren");
    getConfig().options().copyDefaults(true);
    saveConfig();
  }
}
