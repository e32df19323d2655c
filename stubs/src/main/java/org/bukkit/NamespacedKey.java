// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit;

public final class NamespacedKey {
    private final String key;

    private NamespacedKey(String key) {
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        // Unlike Bukkit, the key is not validated.
        return new NamespacedKey(key);
    }

    public String getKey() {
        return key;
    }
}
