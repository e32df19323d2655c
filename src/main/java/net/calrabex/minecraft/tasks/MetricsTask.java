/*
 * Each run gathers one snapshot (the last sampled TPS, the online count and heap figures) and
 * sends it in a single call.
 */
package net.calrabex.minecraft.tasks;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Sends TPS, player count and memory every 100 ticks. Runs on the main thread to read the server;
 * the send itself is asynchronous, so the tick is not held up.
 */
public class MetricsTask extends BukkitRunnable {
    private static final long MEGABYTE = 1024L * 1024L;
    private final CalrabexPlugin plugin;

    public MetricsTask(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, cut to whole megabytes, so 536,870,912 bytes used
        // becomes 512. maxMemory is the ceiling the heap may grow to.
        plugin.getAPI().sendMetrics(plugin.getTPSMonitor().getTPS(), Bukkit.getOnlinePlayers().size(),
                (runtime.totalMemory() - runtime.freeMemory()) / MEGABYTE, runtime.maxMemory() / MEGABYTE);
    }
}
