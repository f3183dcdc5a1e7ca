// Stands in for the Bukkit server: loads plugins by their own plugin.yml, keeps the online players
// and the ticks, and reads console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private final File folder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CommandSender console = new CommandSender("CONSOLE");
    private final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final Map<Command, JavaPlugin> owners = new HashMap<Command, JavaPlugin>();
    private volatile boolean running = true;

    /** A server in the given folder, which becomes the one that Bukkit serves. */
    public Server(File folder) {
        this.folder = folder;
        // Replaces Bukkit's server on every construction. Bukkit.setServer refuses a second server
        // with an exception, but here each test can build a fresh one.
        Bukkit.server = this;
    }

    /** Loads each plugin jar or classes folder by its plugin.yml, then enables them all. */
    @SuppressWarnings("unchecked")
    public void load(File... paths) throws Exception {
        URL[] urls = new URL[paths.length];
        for (int i = 0; i < paths.length; i++) {
            urls[i] = paths[i].toURI().toURL();
        }
        ClassLoader loader = new URLClassLoader(urls, getClass().getClassLoader());
        for (int i = 0; i < paths.length; i++) {
            URL yml = new URL(paths[i].isDirectory() ? urls[i] + "plugin.yml" : "jar:" + urls[i] + "!/plugin.yml");
            Map<String, Object> description;
            try (InputStream in = yml.openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, new File(folder, "plugins/" + name));
            pluginManager.plugins.put(name, plugin);
            Map<String, Map<String, Object>> described = (Map<String, Map<String, Object>>) description.getOrDefault("commands", new HashMap<String, Object>());
            for (Map.Entry<String, Map<String, Object>> entry : described.entrySet()) {
                Command command = new Command(entry.getKey());
                owners.put(command, plugin);
                commands.put(entry.getKey().toLowerCase(), command);
                for (Object alias : (List<Object>) entry.getValue().getOrDefault("aliases", new ArrayList<Object>())) {
                    commands.put(alias.toString().toLowerCase(), command);
                }
            }
        }
        for (JavaPlugin plugin : pluginManager.plugins.values()) {
            plugin.setEnabled(true);
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public Player[] getOnlinePlayers() {
        return players.values().toArray(new Player[0]);
    }

    /**
     * Returns nothing, whereas Bukkit's broadcastMessage returns the number of recipients.
     */
    public void broadcastMessage(String message) {
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
        }
        console.sendMessage(message);
    }

    /** Runs a plugin command by name or alias; other lines are only printed. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        // A command no plugin declared, such as save-all, is only printed here and not run as a
        // real server would run its built-in commands.
        if (command == null) {
            System.out.println(sender.getName() + " issued server command: /" + line);
            return false;
        }
        return owners.get(command).onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /**
     * join, quit, chat, tick and console are test hooks with no counterpart on Bukkit's Server.
     */
    public Player join(String name, String... permissions) {
        Player player = new Player(name, permissions);
        players.put(name, player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        announce(event.getJoinMessage());
        return player;
    }

    public void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, player.getName() + " left the game");
        pluginManager.callEvent(event);
        players.remove(player.getName());
        announce(event.getQuitMessage());
    }

    /** Broadcasts a join or quit message unless a handler made it empty. */
    private void announce(String message) {
        if (message != null && !message.isEmpty()) {
            broadcastMessage(message);
        }
    }

    /** Sends a chat message to everyone unless a handler cancels it. */
    public void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            broadcastMessage(String.format(event.getFormat(), player.getName(), event.getMessage()));
        }
    }

    public void tick() {
        scheduler.tick();
    }

    /** Disables every enabled plugin and stops the server. */
    public void shutdown() {
        running = false;
        for (JavaPlugin plugin : pluginManager.plugins.values()) {
            plugin.setEnabled(false);
        }
    }

    /** One console line: join, quit, a player's text after "name: ", or a console command. */
    public void console(String line) {
        String[] words = line.split(" ");
        Player named = words.length > 1 ? players.get(words[1]) : null;
        int colon = line.indexOf(": ");
        Player speaker = colon > 0 ? players.get(line.substring(0, colon)) : null;
        if (words[0].equals("join") && words.length > 1) {
            join(words[1], Arrays.copyOfRange(words, 2, words.length));
        } else if (words[0].equals("quit") && named != null) {
            quit(named);
        } else if (speaker != null) {
            speaker.chat(line.substring(colon + 2));
        } else {
            dispatchCommand(console, line);
        }
    }

    private synchronized void run(Runnable step) {
        try {
            if (running) {
                step.run();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** Starts a server in this folder with the given plugin jars; 20 ticks a second, console lines from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        File[] jars = new File[args.length];
        for (int i = 0; i < args.length; i++) {
            jars[i] = new File(args[i]);
        }
        server.load(jars);
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String text = line;
                    server.run(() -> server.console(text));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            server.run(server::shutdown);
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            server.run(server::tick);
            Thread.sleep(50);
        }
    }
}
