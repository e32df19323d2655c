// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit;

public interface World {
    String getName();
}
