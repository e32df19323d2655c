// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.event;

public interface Listener {
}
