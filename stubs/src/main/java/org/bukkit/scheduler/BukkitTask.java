// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
