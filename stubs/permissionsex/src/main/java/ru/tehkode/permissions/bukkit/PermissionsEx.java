// Stands in for PermissionsEx: users' prefixes and suffixes from plugins/PermissionsEx/config.yml.
package ru.tehkode.permissions.bukkit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import ru.tehkode.permissions.PermissionUser;

public class PermissionsEx extends JavaPlugin {
    /** The user's users.<name>.prefix and .suffix, an empty string where none is set. */
    public static PermissionUser getUser(Player player) {
        JavaPlugin plugin = Bukkit.getServer().getPluginManager().getPlugin("PermissionsEx");
        String prefix = plugin.getConfig().getString("users." + player.getName() + ".prefix");
        String suffix = plugin.getConfig().getString("users." + player.getName() + ".suffix");
        return new PermissionUser(prefix == null ? "" : prefix, suffix == null ? "" : suffix);
    }
}
