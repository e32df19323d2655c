// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends CommandSender {
    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
