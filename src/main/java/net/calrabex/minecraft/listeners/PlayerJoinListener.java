/*
 * Reports each join as a "join" event with the text "<name> joined the server", passing it to the
 * shared reportEvent helper.
 */
package net.calrabex.minecraft.listeners;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/** Reports player joins to Calrabex, directly or through the events bridge server. */
public class PlayerJoinListener implements Listener {

    private final CalrabexPlugin plugin;

    public PlayerJoinListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // A missing key reads as false, so join reporting stays off until the config turns it on.
        if (!plugin.getConfig().getBoolean("calrabex.join_events_enabled", false)) {
            return;
        }
        PlayerAdvancementListener.reportEvent(plugin, event.getPlayer(), "join",
                event.getPlayer().getName() + " joined the server");
    }
}
