/*
 * On each completed advancement, when achievements are enabled, skips recipe unlocks, picks a
 * title and passes it to reportEvent as an achievement event. reportEvent either calls
 * plugin.getAPI().sendEvent directly or, in proxy_bridge mode on a non-bridge server, wraps the
 * event in a BungeeCord Forward message. EventsBridgeListener decodes that message on the bridge
 * server, so the field order written here must match the order it reads.
 */
package net.calrabex.minecraft.listeners;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;

/**
 * Listens for player advancements (achievements) and syncs them with Calrabex.
 * Optionally forwards events through a BungeeCord bridge server.
 */
public class PlayerAdvancementListener implements Listener {

    private final CalrabexPlugin plugin;

    public PlayerAdvancementListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        if (!plugin.getConfig().getBoolean("calrabex.achievements_enabled", false)) {
            return;
        }

        Player player = event.getPlayer();
        Advancement advancement = event.getAdvancement();

        // Skip automatic "recipe" advancements which players receive for unlocking
        // recipes
        if (advancement.getKey().getKey().contains("recipes/")) {
            return;
        }

        String advancementTitle = advancement.getKey().getKey();
        // Prefer the display title when available
        try {
            // An advancement without a display keeps its key path as the title, and if getDisplay
            // or getTitle throws, the key path is kept as well.
            if (advancement.getDisplay() != null) {
                advancementTitle = advancement.getDisplay().getTitle();
            }
        } catch (Exception ignore) {
        }

        reportEvent(plugin, player, "achievement", advancementTitle);
    }

    /**
     * Sends an event to Calrabex, or, with events_sync_mode proxy_bridge on a server that is not the
     * events bridge, forwards it to the bridge server, whose EventsBridgeListener sends it.
     */
    static void reportEvent(CalrabexPlugin plugin, Player player, String type, String message) {
        // The mode is lowercased, so Proxy_Bridge in config selects the bridge branch; any value
        // other than proxy_bridge falls through to the direct send.
        String mode = plugin.getConfig().getString("calrabex.events_sync_mode", "direct").toLowerCase();

        // On the bridge server itself the event goes straight to the API, so a bridge never
        // forwards to itself.
        if ("proxy_bridge".equals(mode) && !plugin.isEventsBridgeServer()) {
            String bridgeName = plugin.getConfig().getString("calrabex.events_bridge_server_name", "lobby");

            try {
                ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();
                DataOutputStream msgOut = new DataOutputStream(msgBytes);
                // The inner payload is written in this order: EVENT marker, type, player name,
                // UUID, message. writeUTF stores each as a two-byte length plus modified UTF-8,
                // and a string over 65535 encoded bytes raises an IOException that the catch below
                // handles.
                msgOut.writeUTF("EVENT");
                msgOut.writeUTF(type);
                msgOut.writeUTF(player.getName());
                msgOut.writeUTF(player.getUniqueId().toString());
                msgOut.writeUTF(message);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);
                dataOut.writeUTF("Forward");
                dataOut.writeUTF(bridgeName);
                dataOut.writeUTF("calrabex:events");
                // The Forward format carries the payload length as a short; the receiving
                // listeners read it and discard it.
                dataOut.writeShort(msgBytes.toByteArray().length);
                dataOut.write(msgBytes.toByteArray());

                // The message travels on this player's connection to the proxy, and Bukkit rejects
                // the call unless the plugin has registered BungeeCord as an outgoing channel.
                player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());
            } catch (IOException e) {
                plugin.getLogger().warning(
                        "[EventsBridge] Failed to send " + type + " event for " + player.getName() + ": "
                                + e.getMessage());
            }
            return;
        }

        plugin.getAPI().sendEvent(type, player.getName(), player.getUniqueId().toString(), message);
    }
}
