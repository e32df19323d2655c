/*
 * Compares the jar's own version with the one the backend reports and only logs a warning when the
 * backend's is newer. The request is asynchronous, and the answer is handled on the HTTP client
 * thread.
 */
package net.calrabex.minecraft.utils;

import net.calrabex.minecraft.CalrabexPlugin;

/** Asks Calrabex, off the main thread, for the latest plug-in version. */
public final class VersionChecker {
    private VersionChecker() {
    }

    public static void checkForUpdates(CalrabexPlugin plugin) {
        String current = plugin.getDescription().getVersion();
        plugin.getAPI().fetchLatestVersion()
                .thenAccept(latest -> {
                    if (latest != null && isNewer(latest, current)) {
                        plugin.getLogger().warning("A new Calrabex plugin version is available: " + latest
                                + " (this server runs " + current + ")");
                    }
                })
                .exceptionally(ex -> {
                    plugin.getLogger().warning("Could not check for plugin updates: " + ex.getMessage());
                    return null;
                });
    }

    /** Compares dotted numbers part by part; "1.10" is newer than "1.9", "1.0" equals "1". */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, so "1.0" equals "1" and "1.0.1" beats "1".
            int x = i < a.length ? number(a[i]) : 0;
            int y = i < b.length ? number(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int number(String part) {
        // Keeps only the leading digits: "2-SNAPSHOT" becomes 2, and a part with no leading digit,
        // like "rc1", counts as 0.
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
