// Stands in for the Bukkit API: static access to the server now running.
package org.bukkit;

import org.bukkit.entity.Player;

public final class Bukkit {
    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Player[] getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static void broadcastMessage(String message) {
        server.broadcastMessage(message);
    }
}
