/* Stand-in of the Bukkit API (no registry serves it here): only the members Galnerex and the stand-in server call. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * The facts of a plugin.yml: name, version, main class, website and commands.
 */
public final class PluginDescriptionFile {

    private final String name;
    private final String version;
    private final String main;
    private final String website;
    private final Map<String, Object> commands;

    public PluginDescriptionFile(String pluginName, String pluginVersion, String mainClass) {
        this.name = pluginName;
        this.version = pluginVersion;
        this.main = mainClass;
        this.website = null;
        this.commands = Collections.emptyMap();
    }

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = (Map<String, Object>) new Yaml().load(stream);
        this.name = String.valueOf(map.get("name"));
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));
        this.website = (String) map.get("website");
        this.commands = map.containsKey("commands") ? (Map<String, Object>) map.get("commands") : Collections.<String, Object>emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public String getWebsite() {
        return website;
    }

    public Map<String, Object> getCommands() {
        return commands;
    }
}
