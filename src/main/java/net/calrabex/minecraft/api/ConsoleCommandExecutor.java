package net.calrabex.minecraft.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import net.calrabex.minecraft.CalrabexPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.ConsoleCommandSender;

/**
 * Runs one console command and returns whatever the server logger records while it runs.
 */
public class ConsoleCommandExecutor {
    private final CalrabexPlugin plugin;

    public ConsoleCommandExecutor(CalrabexPlugin plugin) {
        this.plugin = plugin;
    }

    public CommandResult executeCommand(String command, String executor) {
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        OutputCapture outputCapture = new OutputCapture(output);

        try {
            // Capture console output
            plugin.getServer().getLogger().addHandler(outputCapture);

            // Execute command
            ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();
            // The server only dispatches commands on its main thread, so the dispatch is handed to
            // the scheduler and this thread waits for its result. The capture holds every record
            // logged to the server logger until the handler is removed, including records from
            // other threads in that window. Output logged more than 500 ms after dispatch returns
            // is lost.
            boolean success = plugin.getServer().getScheduler()
                    .callSyncMethod(plugin, () -> Bukkit.dispatchCommand(console, command)).get();

            // Give it a moment for output to be captured
            Thread.sleep(500);

            // Remove the capture handler
            plugin.getServer().getLogger().removeHandler(outputCapture);

            // Build output string
            StringBuilder outputBuilder = new StringBuilder();
            synchronized (output) {
                for (String line : output) {
                    outputBuilder.append(line).append("\n");
                }
            }

            String outputStr = outputBuilder.toString();
            if (outputStr.isEmpty()) {
                // Empty output is replaced by a fixed message chosen by the dispatch result.
                outputStr = success ? "Command executed successfully (no output)" : "Command failed";
            }

            // The executor is logged as given, so a null executor logs as "null".
            plugin.getLogger().info("Console command executed by " + executor + ": " + command);

            // trim drops the final newline added by the loop.
            return new CommandResult(success, outputStr.trim());

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to execute console command: " + e.getMessage());
            return new CommandResult(false, "Error: " + e.getMessage());
        } finally {
            // Ensure handler is removed
            plugin.getServer().getLogger().removeHandler(outputCapture);
        }
    }

    /**
     * Logging handler that appends each non-empty record to the shared list as "[LEVEL] message".
     * The message is taken unformatted, so parameters are not substituted.
     */
    public static class OutputCapture extends Handler {
        private final List<String> output;

        public OutputCapture(List<String> output) {
            this.output = output;
        }

        @Override
        public void publish(LogRecord record) {
            String message = record.getMessage();
            if (message != null && !message.isEmpty()) {
                // Format similar to console output
                output.add("[" + record.getLevel().getName() + "] " + message);
            }
        }

        @Override
        public void flush() {
            // No-op
        }

        @Override
        public void close() throws SecurityException {
            // No-op
        }
    }

    public static class CommandResult {
        public final boolean success;
        public final String output;

        public CommandResult(boolean success, String output) {
            this.success = success;
            this.output = output;
        }
    }
}
