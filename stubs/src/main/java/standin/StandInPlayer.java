// Stand-in server runtime (not the real server): an online player, driven from the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions;
    volatile Location location = new Location(() -> "world", 0, 64, 0);

    StandInPlayer(StandInServer server, String name, Set<String> permissions) {
        this.server = server;
        this.name = name;
        // The id an offline-mode server gives this name.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.permissions = permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** What the player is sent is printed with the player's name. */
    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + ChatColor.stripColor(message));
    }

    @Override
    public boolean hasPermission(String permission) {
        // An unset permission is false here, whereas Bukkit falls back to the permission's
        // registered default.
        return permissions.contains(permission);
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.sendPluginMessage(source, channel, message);
    }
}
