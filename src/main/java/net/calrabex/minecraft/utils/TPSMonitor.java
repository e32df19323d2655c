/*
 * Schedules itself every tick. Every 20th tick it turns the time since the last sample into a rate
 * that getTPS returns.
 */
package net.calrabex.minecraft.utils;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;

/** Ticks per second, measured on the main thread over every 20 ticks; at most 20. */
public class TPSMonitor implements Runnable {
    private static final int SAMPLE_TICKS = 20;
    private long sampleStart = System.nanoTime();
    private int ticks;
    /**
     * Written on the main thread and read from others.
     */
    private volatile double tps = 20.0;

    public TPSMonitor() {
        Bukkit.getScheduler().runTaskTimer(CalrabexPlugin.getInstance(), this, 1L, 1L);
    }

    @Override
    public void run() {
        if (++ticks < SAMPLE_TICKS) {
            return;
        }
        long now = System.nanoTime();
        // For example, 20 ticks in 1.25 s give 16.0. Anything faster than one second is capped at
        // 20.
        tps = Math.min(20.0, SAMPLE_TICKS * 1_000_000_000.0 / (now - sampleStart));
        sampleStart = now;
        ticks = 0;
    }

    public double getTPS() {
        return tps;
    }
}
