// Stand-in for the Bukkit API, which Maven Central does not serve: what plugin.yml declares.
package org.bukkit.plugin;

import java.util.Map;

public class PluginDescriptionFile {
    private final Map<String, Object> values;

    public PluginDescriptionFile(Map<String, Object> values) {
        this.values = values;
    }

    public String getName() {
        return (String) values.get("name");
    }

    public String getMain() {
        return (String) values.get("main");
    }

    /**
     * A missing version gives "null" here; Bukkit rejects such a plugin.yml.
     */
    public String getVersion() {
        return String.valueOf(values.get("version"));
    }

    /** A section such as commands or permissions: each name with its own settings. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getSection(String key) {
        return (Map<String, Map<String, Object>>) values.getOrDefault(key, Map.of());
    }
}
