/*
 * Drives the ChatManager plugin end to end through the test Server, feeding chat and commands with
 * Player.chat and checking the last message each sender received, or the config.yml written under
 * the temporary folder. Each test gets a fresh Server in its own folder, with Alex and Bob joined
 * before the compiled classes in target/classes are loaded and enabled. Their message lists are
 * then cleared, so every test starts with nothing received. Tests that change config.yml on disk
 * must have the plugin reload it, or restart it, before the change takes effect.
 */
package me.ralrotec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class ChatManagerTest {
    /**
     * The error text every permission check in these tests expects, compared against the refused
     * sender's last message.
     */
    static final String NO_PERMISSION = "§cFehler: Keine Permissions!";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    Server server;
    Player alex;
    Player bob;

    /** Alex holds every permission, Bob none; both are online when ChatManager enables. */
    @Before
    public void start() throws Exception {
        server = new Server(dir.getRoot());
        alex = server.join("Alex", "*");
        bob = server.join("Bob");
        server.load(new File("target/classes"));
        // Clearing after load drops whatever the plugin sent while enabling, so counts such as the
        // 101 in chatClear start from zero.
        alex.messages.clear();
        bob.messages.clear();
    }

    File config() {
        return new File(dir.getRoot(), "plugins/ChatManager/config.yml");
    }

    /**
     * Plain text replacement on the saved config.yml. If from does not occur exactly, the file is
     * left unchanged without any error, and the assertion that follows fails instead.
     */
    void edit(String from, String to) throws Exception {
        Files.writeString(config().toPath(), Files.readString(config().toPath()).replace(from, to));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so it is called only where a message must
     * have arrived.
     */
    static String last(CommandSender player) {
        return player.messages.get(player.messages.size() - 1);
    }

    @Test
    public void enableWritesDefaultsAndPlayersOnlineMayChat() throws Exception {
        String text = Files.readString(config().toPath());
        assertTrue(text.startsWith("# ChatManager by ExampleDev 2.0 | Infos: %player% = Spielername"));
        Map<String, Map<String, Object>> yml = new Yaml().load(text);
        // With no PermissionsEx plugin loaded the flag is written as false.
        // formatWithPermissionsEx sees it become true once that plugin is loaded.
        assertEquals(false, yml.get("PermissionsEx"));
        assertEquals("&6Der Chat wurde von &7&l%player% &6gereinigt.", yml.get("chatclear").get("nachricht"));
        assertEquals("%prefix%%playername%&f: %suffix%%message%", yml.get("chatmanager").get("format"));
        assertEquals(10, yml.get("spam").get("timer"));
        // The exact key counts catch a default that is added to or dropped from these sections.
        assertEquals(4, yml.get("globalmute").size());
        assertEquals(4, ((Map<?, ?>) yml.get("chatfilter").get("command")).size());
        bob.chat("hi");
        // "<Bob> hi" is the event's untouched default format, so plain chat keeps it while
        // PermissionsEx is off.
        assertEquals("<Bob> hi", last(alex));
        server.shutdown();
        assertFalse(server.getPluginManager().getPlugin("ChatManager").isEnabled());
    }

    @Test
    public void chatClear() {
        Player carl = server.join("Carl", "chatmanager.cc");
        carl.messages.clear();
        alex.messages.clear();
        bob.messages.clear();
        carl.chat("/cc");
        String notice = "§6Der Chat wurde von §7§lCarl §6gereinigt.";
        // 100 blank lines plus the notice make 101, with index 99 the last blank. Alex, holding
        // every permission, gets only the notice, while Carl, with just chatmanager.cc, gets the
        // blanks too.
        assertEquals(101, bob.messages.size());
        assertEquals("", bob.messages.get(99));
        assertEquals(notice, last(bob));
        assertEquals(101, carl.messages.size());
        assertEquals(Collections.singletonList(notice), alex.messages);
        carl.chat("/cc x");
        assertEquals("§6Verwendung: §7/cc", last(carl));
        bob.chat("/cc");
        assertEquals(NO_PERMISSION, last(bob));
    }

    @Test
    public void chatManagerCommand() throws Exception {
        alex.chat("/cm version");
        assertEquals("§fChatManager Version: 5.0", last(alex));
        // The search text must match the default config character for character, or edit changes
        // nothing.
        edit("Config erflogreich reloaded.", "Neu geladen.");
        alex.chat("/chatmanager reload");
        assertEquals("§6Neu geladen.", last(alex));
        alex.chat("/cm");
        assertEquals("§6Verwendung: §7/cm <reload|version>", last(alex));
        alex.chat("/cm foo");
        assertEquals("§6Verwendung: §7/cm <reload|version>", last(alex));
        bob.chat("/cm version");
        assertEquals(NO_PERMISSION, last(bob));
    }

    @Test
    public void broadcast() {
        alex.chat("/bc &aHello all");
        // The trailing space shows that each word of the broadcast is followed by a space, the
        // last one included.
        assertEquals("§aHello all ", last(bob));
        assertEquals("§aHello all ", last(server.getConsoleSender()));
        alex.chat("/broadcast");
        assertEquals("§6Verwendung: §7/bc <message>", last(alex));
        bob.chat("/bc hi");
        assertEquals(NO_PERMISSION, last(bob));
        // The console may broadcast too, and a "$" in the text arrives unchanged.
        server.dispatchCommand(server.getConsoleSender(), "bc costs $5");
        assertEquals("costs $5 ", last(bob));
    }

    @Test
    public void filterCommand() throws Exception {
        alex.chat("/filter add bad");
        assertEquals("§6Das Wort §7'bad' §6wurde zur der Chatfilter liste hinzugefügt!", last(alex));
        alex.chat("/filter add Ugly");
        // "BAD" is refused after "bad" was added, so duplicates are compared without regard to
        // case.
        alex.chat("/filter add BAD");
        assertEquals("§cFehler: Dieses Wort ist §4bereits §cin der Chatfilter liste!", last(alex));
        alex.messages.clear();
        alex.chat("/filter list");
        // Words are stored lowercased and listed in the order they were added.
        assertEquals(Arrays.asList("§6Folgende Wörter sind in der Chatfilter liste:", "§7- §fbad", "§7- §fugly"), alex.messages);
        alex.chat("/filter remove UGLY");
        // Removal matches without regard to case but echoes the word as typed.
        assertEquals("§6Das Wort §7'UGLY' §6wurde von der Chatfilter liste gelöscht!", last(alex));
        alex.chat("/filter remove ugly");
        assertEquals("§cFehler: Dieses Wort ist §4nicht §cin der Chatfilter liste!", last(alex));

        server.shutdown();
        // start() builds a new Server over the same temporary folder, so only what the plugin
        // saved to config.yml survives the restart.
        start();
        assertEquals(Collections.singletonList("bad"), server.getPluginManager().getPlugin("ChatManager").getConfig().getStringList("chatfilter.words"));
        alex.chat("/filter remove bad");
        alex.chat("/filter list");
        assertEquals("§cFehler: Keine Wörter in der Liste eingetragen.", last(alex));
        alex.chat("/filter foo");
        assertEquals("§6Verwendung: §7/filter <add|remove|list> <word>", last(alex));
        bob.chat("/filter list");
        assertEquals(NO_PERMISSION, last(bob));
    }

    @Test
    public void globalMuteCommand() {
        alex.chat("/gm");
        assertEquals("§6Der Globalmute wurde von §7§lAlex §6aktiviert!", last(bob));
        alex.chat("/gm status");
        assertEquals("§6GlobalMute Status:§7 true", last(alex));
        alex.chat("/globalmute");
        assertEquals("§6Der Globalmute wurde von §7§lAlex §6deaktiviert!", last(bob));
        alex.chat("/gm a b");
        assertEquals("§6Verwendung: §7//gm <status>", last(alex));
        bob.chat("/gm");
        assertEquals(NO_PERMISSION, last(bob));
    }

    @Test
    public void mutedChatReachesNobody() {
        // Carl's anti-spam bypass lets his two quick messages pass the spam check, so their
        // absence from Alex's list comes from the mute alone.
        Player carl = server.join("Carl", "chatmanager.antispam.bypass");
        alex.chat("/gm");
        alex.messages.clear();
        bob.chat("hello");
        carl.chat("one");
        carl.chat("two");
        assertEquals(Collections.emptyList(), alex.messages);
        assertEquals("§cDer Globalmute ist immoment aktiviert!", last(bob));
        // Alex, holding every permission, can still chat during the mute.
        alex.chat("still here");
        assertEquals("<Alex> still here", last(bob));
    }

    @Test
    public void chatFilter() {
        alex.chat("/filter add bad");
        bob.chat("That is BAD news");
        // The filter matches "BAD" without regard to case and masks it as "****".
        assertEquals("<Bob> That is **** news", last(alex));
        alex.chat("Bad idea");
        // Alex's message is left as typed, so a permission Alex holds lets chat skip the filter.
        assertEquals("<Alex> Bad idea", last(bob));
    }

    @Test
    public void sevenRunsCommand() {
        // Chat that starts with "7" runs as a command, so Bob gets only the broadcast and no
        // "<Alex> 7bc" line.
        alex.chat("7bc 17 ways");
        assertEquals(Collections.singletonList("17 ways "), bob.messages);
    }

    @Test
    public void joinAndLeaveMessages() throws Exception {
        Player carl = server.join("Carl");
        assertEquals("§7§lCarl §6joined!", last(alex));
        server.quit(carl);
        assertEquals("§7§lCarl §6left!", last(alex));
        edit("joinleavemessage: true", "joinleavemessage: false");
        alex.chat("/cm reload");
        alex.messages.clear();
        // With joinleavemessage off, the plugin leaves the join and quit messages empty, and the
        // Server then broadcasts nothing.
        server.quit(server.join("Carl"));
        assertEquals(Collections.emptyList(), alex.messages);
    }

    @Test
    public void antiSpam() {
        bob.chat("one");
        bob.chat("two");
        assertEquals("<Bob> one", last(alex));
        assertEquals("§cBitte Spamme nicht!", last(bob));
        // spam.timer is 10, so Bob may chat again only after 10 × 20 = 200 ticks. After 199 ticks
        // "three" is still refused, and the tick at 215 ends the wait.
        for (int tick = 1; tick < 200; tick++) {
            server.tick();
        }
        bob.chat("three");
        assertEquals("<Bob> one", last(alex));
        server.tick();
        bob.chat("four");
        assertEquals("<Bob> four", last(alex));
        // Both of Alex's quick messages arrive, so holding every permission exempts a player from
        // the spam check.
        alex.chat("five");
        alex.chat("six");
        assertEquals("<Alex> six", last(bob));
    }

    @Test
    public void formatWithPermissionsEx() throws Exception {
        File pex = new File(dir.getRoot(), "plugins/PermissionsEx/config.yml");
        pex.getParentFile().mkdirs();
        Files.writeString(pex.toPath(), "users:\n  Bob:\n    prefix: '&c[Admin] '\n    suffix: '&7'\n");
        // A second Server takes over as Bukkit's server, with Bob and Alex joined and the
        // PermissionsEx config written before any plugin loads.
        server = new Server(dir.getRoot());
        bob = server.join("Bob");
        alex = server.join("Alex");
        // The PermissionsEx jar, located through its class, is loaded together with the plugin so
        // that both are enabled together.
        server.load(new File(PermissionsEx.class.getProtectionDomain().getCodeSource().getLocation().toURI()),
            new File("target/classes"));
        bob.chat("100% &asure");
        // Prefix "&c[Admin] " and suffix "&7" fill "%prefix%%playername%&f: %suffix%%message%".
        // The "100%" shows that a percent sign in the text survives the String.format step the
        // Server applies to the format.
        assertEquals("§c[Admin] Bob§f: §7100% §asure", last(alex));
        assertTrue(Files.readString(config().toPath()).contains("PermissionsEx: true"));
    }
}
