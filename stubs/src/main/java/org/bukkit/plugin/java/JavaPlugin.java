// Stand-in for the Bukkit API, which Maven Central does not serve: the base of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Base of a plug-in's main class: init must run first, since getName, getLogger, getCommand and
 * the config methods read the description, server, data folder and loader it sets.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the server once, right after it creates the main class. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    /**
     * Returns a command declared by any loaded plug-in, unlike Bukkit, which gives null for a
     * command another plug-in owns.
     */
    public PluginCommand getCommand(String name) {
        return server.getPluginManager().getCommand(name);
    }

    /** Copies config.yml out of the plug-in's jar into the data folder when the file is missing. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (!file.exists()) {
            dataFolder.mkdirs();
            try (InputStream in = loader.findResource("config.yml").openStream()) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Reads only the file in the data folder, without the jar's config.yml as defaults, unlike
     * Bukkit.
     */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        }
        return config;
    }

    /** The loaded plug-in whose jar holds the class. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        String resource = clazz.getName().replace('.', '/') + ".class";
        for (Plugin plugin : Bukkit.getServer().getPluginManager().getPlugins()) {
            if (plugin instanceof JavaPlugin && ((JavaPlugin) plugin).loader != null
                    && ((JavaPlugin) plugin).loader.findResource(resource) != null) {
                return (JavaPlugin) plugin;
            }
        }
        throw new IllegalArgumentException(clazz + " does not come from a loaded plug-in");
    }
}
