/*
 * Runs on the chat bridge server: decodes chat that PlayerChatListener forwarded over the
 * BungeeCord channel and sends it through plugin.getAPI().sendChatMessage, so chat from every
 * backend reaches the API from one place.
 */
package net.calrabex.minecraft.messaging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class ChatBridgeListener implements PluginMessageListener {

    private final CalrabexPlugin plugin;

    public ChatBridgeListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        // Messages on other channels are ignored; within BungeeCord, only the calrabex:chat
        // subchannel followed by a CHAT marker is handled.
        if (!"BungeeCord".equals(channel)) {
            return;
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            // A proxy Forward: its subchannel, then the payload's length, then the payload.
            if (!"calrabex:chat".equals(in.readUTF()))
                return;
            // The length is skipped because the payload is read field by field up to its end.
            in.readShort();
            String type = in.readUTF();
            if (!"CHAT".equals(type))
                return;

            String username = in.readUTF();
            String uuid = in.readUTF();
            // A truncated message makes readUTF throw EOFException, an IOException, which is
            // logged below and nothing is sent.
            String chatMessage = in.readUTF();

            plugin.getLogger().fine("[ChatBridge] Relaying chat from " + username + " via bridge: " + chatMessage);

            plugin.getAPI().sendChatMessage(username, uuid, chatMessage)
                    .thenAccept(success -> {
                        if (success && plugin.isDebugEnabled()) {
                            plugin.getLogger().fine("[ChatBridge] Chat relayed to Discord for " + username);
                        }
                    });

        } catch (IOException e) {
            plugin.getLogger().warning("[ChatBridge] Failed to handle chat plugin message: " + e.getMessage());
        }
    }
}
