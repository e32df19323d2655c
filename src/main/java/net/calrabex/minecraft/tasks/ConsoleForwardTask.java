/*
 * Lines gathered by the logger handler build up in the synchronized list between runs; each run
 * takes them all out and sends them as one batch. Nothing is gathered until startCapturing is
 * called, and stopCapturing detaches the handler again.
 */
package net.calrabex.minecraft.tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.calrabex.minecraft.CalrabexPlugin;
import net.calrabex.minecraft.api.ConsoleCommandExecutor;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Forwards the server console: a handler on the server logger holds each record, and every run
 * sends what was held since the last one.
 */
public class ConsoleForwardTask extends BukkitRunnable {
    private final CalrabexPlugin plugin;
    private final List<String> captured = Collections.synchronizedList(new ArrayList<>());
    private final ConsoleCommandExecutor.OutputCapture capture = new ConsoleCommandExecutor.OutputCapture(captured);

    public ConsoleForwardTask(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    public void startCapturing() {
        plugin.getServer().getLogger().addHandler(capture);
    }

    public void stopCapturing() {
        plugin.getServer().getLogger().removeHandler(capture);
    }

    @Override
    public void run() {
        List<String> lines;
        // Copying and clearing under the list's own lock means a line the handler adds in between
        // is neither lost nor sent twice.
        synchronized (captured) {
            lines = new ArrayList<>(captured);
            captured.clear();
        }
        // An empty batch makes no call. The send result is ignored, so lines from a failed send
        // are not tried again.
        if (!lines.isEmpty()) {
            plugin.getAPI().sendConsoleLines(lines);
        }
    }
}
