/*
 * Relays each uncancelled chat message when chat sync is enabled. In direct mode it goes straight
 * to plugin.getAPI().sendChatMessage. In proxy_bridge mode on a server that is not the chat
 * bridge, it is sent as a BungeeCord Forward message to the bridge server, where
 * ChatBridgeListener reads the same fields in the same order and makes the API call.
 */
package net.calrabex.minecraft.listeners;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listens for chat messages and syncs them to Calrabex.
 * Optionally forwards chat through a BungeeCord bridge server.
 */
public class PlayerChatListener implements Listener {

    private final CalrabexPlugin plugin;

    public PlayerChatListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Because of MONITOR with ignoreCancelled, chat cancelled by another handler is never relayed,
     * and the text sent is the final one after other handlers have edited it. This event can fire
     * off the main thread, and the handler touches only the config, the event and the API.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Only process if chat sync is enabled
        if (!plugin.getConfig().getBoolean("calrabex.chat_sync_enabled", false)) {
            return;
        }

        // Lowercased, so mode matching ignores case; the chat mode and the bridge name use keys
        // separate from the events settings.
        String mode = plugin.getConfig().getString("calrabex.chat_sync_mode", "direct").toLowerCase();

        Player player = event.getPlayer();
        String message = event.getMessage();
        String username = player.getName();
        String uuid = player.getUniqueId().toString();

        if ("proxy_bridge".equals(mode) && !plugin.isChatBridgeServer()) {
            String bridgeName = plugin.getConfig().getString("calrabex.chat_bridge_server_name", "lobby");

            try {
                ByteArrayOutputStream msgBytes = new ByteArrayOutputStream();
                DataOutputStream msgOut = new DataOutputStream(msgBytes);
                // Unlike the events payload, there is no type field: the CHAT marker is followed
                // directly by username, UUID and message.
                msgOut.writeUTF("CHAT");
                msgOut.writeUTF(username);
                msgOut.writeUTF(uuid);
                msgOut.writeUTF(message);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(out);
                dataOut.writeUTF("Forward");
                dataOut.writeUTF(bridgeName);
                dataOut.writeUTF("calrabex:chat");
                dataOut.writeShort(msgBytes.toByteArray().length);
                dataOut.write(msgBytes.toByteArray());

                player.sendPluginMessage(plugin, "BungeeCord", out.toByteArray());

                if (plugin.isDebugEnabled()) {
                    plugin.getLogger()
                            .fine("[ChatBridge] Forwarded chat from " + username + " to bridge server " + bridgeName);
                }
            } catch (IOException e) {
                plugin.getLogger()
                        .warning("[ChatBridge] Failed to send chat plugin message for " + username + ": "
                                + e.getMessage());
            }
            return;
        }

        // The send is asynchronous; the callback logs only on success with debug on, and a failed
        // send is not logged here.
        plugin.getAPI().sendChatMessage(username, uuid, message)
                .thenAccept(success -> {
                    if (success && plugin.isDebugEnabled()) {
                        plugin.getLogger().fine("Chat message relayed to Discord: " + username + ": " + message);
                    }
                });
    }
}
