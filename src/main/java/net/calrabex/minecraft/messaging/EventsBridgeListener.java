/*
 * Runs on the events bridge server: decodes events that PlayerAdvancementListener.reportEvent
 * forwarded over the BungeeCord channel and passes them unchanged to plugin.getAPI().sendEvent.
 * Fields are read as marker, type, name, UUID and message, the order in which they were written.
 */
package net.calrabex.minecraft.messaging;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class EventsBridgeListener implements PluginMessageListener {

    private final CalrabexPlugin plugin;

    public EventsBridgeListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!"BungeeCord".equals(channel)) {
            return;
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            // A proxy Forward: its subchannel, then the payload's length, then the payload.
            if (!"calrabex:events".equals(in.readUTF()))
                return;
            // The payload length is discarded and the fields are read in sequence instead; a short
            // or malformed payload ends in the IOException handler below.
            in.readShort();
            String marker = in.readUTF();
            if (!"EVENT".equals(marker))
                return;

            String eventType = in.readUTF();
            String playerName = in.readUTF();
            String uuid = in.readUTF();
            String eventMessage = in.readUTF();

            plugin.getLogger().fine("[EventsBridge] Relaying event " + eventType + " for " + playerName);

            // eventType is passed through as received, so a bridged event keeps its original type,
            // such as achievement.
            plugin.getAPI().sendEvent(eventType, playerName, uuid, eventMessage);

        } catch (IOException e) {
            plugin.getLogger().warning("[EventsBridge] Failed to handle event plugin message: " + e.getMessage());
        }
    }
}
