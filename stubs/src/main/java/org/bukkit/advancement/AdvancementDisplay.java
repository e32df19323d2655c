// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();
}
