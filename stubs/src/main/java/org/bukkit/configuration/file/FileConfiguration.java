// Stand-in for the game server API (not the real one): only what the Calrabex plug-in calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values by dotted path. The calls without a default fall back to the defaults (the jar's file);
 * the calls with one return it when this file lacks the path, as the real API does.
 */
public abstract class FileConfiguration {
    protected Map<?, ?> root = new LinkedHashMap<>();
    private FileConfiguration defaults;

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    private Object get(String path) {
        Object node = root;
        for (String part : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(part);
        }
        return node;
    }

    private Object getOrDefault(String path) {
        Object value = get(path);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public String getString(String path) {
        Object value = getOrDefault(path);
        return value == null || value instanceof Map || value instanceof List ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    public List<String> getStringList(String path) {
        Object value = getOrDefault(path);
        List<String> list = new ArrayList<>();
        if (value instanceof List) {
            for (Object item : (List<?>) value) {
                // Unlike Bukkit, which keeps only strings and primitive wrappers, every item is
                // kept here, so a null item becomes "null".
                list.add(String.valueOf(item));
            }
        }
        return list;
    }
}
