// Stands in for the Bukkit API: who sends commands and receives messages; the console is one.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class CommandSender {
    /** Every message received, in order. */
    public final List<String> messages = new ArrayList<String>();
    private final String name;

    public CommandSender(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The console holds every permission; a player only those granted on joining. */
    public boolean hasPermission(String permission) {
        return true;
    }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + (this instanceof Player ? name : "Server") + "] " + message);
    }
}
