// Stands in for the Bukkit API: an online player with the permissions granted on joining.
package org.bukkit.entity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
    private final Set<String> permissions;

    public Player(String name, String... permissions) {
        super(name);
        this.permissions = new HashSet<String>(Arrays.asList(permissions));
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission) || permissions.contains("*");
    }

    /** Text that starts with / runs as this player's command, other text is chat. */
    public void chat(String text) {
        if (text.startsWith("/")) {
            Bukkit.getServer().dispatchCommand(this, text.substring(1));
        } else {
            Bukkit.getServer().chat(this, text);
        }
    }

    public void kickPlayer(String reason) {
        sendMessage(reason);
        Bukkit.getServer().quit(this);
    }
}
