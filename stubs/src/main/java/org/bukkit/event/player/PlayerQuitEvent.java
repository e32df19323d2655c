// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    /**
     * Unlike Bukkit, there is no quit message.
     */
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
