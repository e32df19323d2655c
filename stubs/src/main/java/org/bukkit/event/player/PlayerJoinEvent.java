// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    /**
     * Unlike Bukkit, there is no join message.
     */
    public PlayerJoinEvent(Player who) {
        super(who);
    }
}
