/*
 * Drives the cStopper plugin through the test Server, loading it from target/classes before Alex,
 * with every permission, and Bob, with none, join. Tests check the defaults written to config.yml,
 * the /stoppen command's kick, save and delayed shutdown, its reload, and its replies to wrong
 * arguments. Players' received messages, captured console output and the plugin's enabled flag
 * across ticks are what the tests compare.
 */
package me.ralrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class StopperTest {
    /**
     * This plugin's permission error text, which differs from ChatManager's.
     */
    static final String NO_PERMISSION = "§cFehler: Fehlende Berechtigung!";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    Server server;
    Player alex;
    Player bob;

    /** Alex holds every permission, Bob none. */
    @Before
    public void start() throws Exception {
        server = new Server(dir.getRoot());
        server.load(new File("target/classes"));
        alex = server.join("Alex", "*");
        bob = server.join("Bob");
    }

    File config() {
        return new File(dir.getRoot(), "plugins/cStopper/config.yml");
    }

    static String last(Player player) {
        return player.messages.get(player.messages.size() - 1);
    }

    @Test
    public void enableWritesDefaults() throws Exception {
        String text = Files.readString(config().toPath());
        // The header's first line ends in a newline, so the YAML keys start on the next line.
        assertTrue(text.startsWith("# cStopper by ExampleDev v1.0 | BukkitVersion 1.6.1 Dev. Build\n"));
        Map<String, Map<String, Map<String, String>>> yml = new Yaml().load(text);
        Map<String, String> stop = yml.get("Server").get("Stop");
        // Server.Stop holds exactly six messages.
        assertEquals(6, stop.size());
        assertEquals("&7[Server] &7Der Server wurde gestoppt. Wir kommen gleich wieder!", stop.get("StopMessage"));
        assertEquals("&cFehler: Falsches Argument!", stop.get("FalscheEingabe"));
    }

    @Test
    public void stopKicksEveryoneSavesAndShutsDown() {
        bob.chat("/stoppen");
        assertEquals(NO_PERMISSION, last(bob));
        // save-all is not a command any loaded plugin declares, so the Server only prints it.
        // Capturing System.out is the way to see that it was issued, and finally restores the
        // stream even if the command throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            alex.chat("/stoppen");
        } finally {
            System.setOut(out);
        }
        String kicked = "§7[Server] §7Der Server wurde gestoppt. Wir kommen gleich wieder!";
        assertEquals(kicked, last(alex));
        assertEquals(kicked, last(bob));
        // Every player was kicked, and kicking removes them from the online list.
        assertEquals(0, server.getOnlinePlayers().length);
        assertTrue(printed.toString().contains("CONSOLE issued server command: /save-all"));
        JavaPlugin plugin = server.getPluginManager().getPlugin("cStopper");
        // Four ticks leave the plugin enabled and the fifth disables it, so the shutdown runs on
        // the fifth tick after /stoppen.
        for (int tick = 1; tick < 5; tick++) {
            server.tick();
        }
        assertTrue(plugin.isEnabled());
        server.tick();
        assertFalse(plugin.isEnabled());
    }

    @Test
    public void consoleStopsEmptyServer() {
        server.quit(alex);
        server.quit(bob);
        server.dispatchCommand(server.getConsoleSender(), "stoppen");
        // Ticks 0 to 4 are the five ticks the delayed shutdown needs, even with nobody online to
        // kick.
        for (int tick = 0; tick < 5; tick++) {
            server.tick();
        }
        assertFalse(server.getPluginManager().getPlugin("cStopper").isEnabled());
    }

    @Test
    public void reloadAndWrongArguments() throws Exception {
        alex.chat("/stoppen foo");
        assertEquals("§cFehler: Falsches Argument!", last(alex));
        // The trailing "!" comes from the config text itself, so after the reload the error reads
        // "Was?!".
        Files.writeString(config().toPath(), Files.readString(config().toPath()).replace("Falsches Argument", "Was?"));
        alex.chat("/stoppen reload");
        assertEquals("§7[Server] §7cStopper config Reloaded", last(alex));
        alex.chat("/stoppen foo");
        assertEquals("§cFehler: Was?!", last(alex));
        bob.chat("/stoppen reload");
        assertEquals(NO_PERMISSION, last(bob));
        // Two arguments get the usage line rather than the wrong-argument error.
        alex.chat("/stoppen a b");
        assertEquals("§cVerwendung: §b/stoppen <reload>", last(alex));
    }
}
