/*
 * Reports each quit as a "quit" event with the text "<name> left the server", through the same
 * reportEvent helper as joins and deaths.
 */
package net.calrabex.minecraft.listeners;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/** Reports players leaving to Calrabex, directly or through the events bridge server. */
public class PlayerQuitListener implements Listener {

    private final CalrabexPlugin plugin;

    public PlayerQuitListener(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // The default is false, so a config without this key sends no quit events at all.
        if (!plugin.getConfig().getBoolean("calrabex.quit_events_enabled", false)) {
            return;
        }
        PlayerAdvancementListener.reportEvent(plugin, event.getPlayer(), "quit",
                event.getPlayer().getName() + " left the server");
    }
}
