/*
 * Gives the plug-in its data folder, YAML files, commands, tasks and database through the
 * JavaPlugin it wraps. loadFiles copies defaults from the jar when a file is missing. getConfig
 * then reads each file once and caches it by name, so callers get the same PluginConfig every
 * time. The database is created on its first request.
 */
package com.evvalia.plugins;

import com.evvalia.plugins.database.AbstractDatabase;
import com.evvalia.plugins.loader.interfaces.LoggingProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The loader's services for one plug-in: its data folder and files, commands, tasks and database.
 */
public class PluginLoader {

    private final JavaPlugin plugin;
    private final LoggingProvider loggingProvider;
    /**
     * Entries are keyed by the name with ".yml" appended, so "messages" and "messages.yml" share
     * one entry.
     */
    private final Map<String, PluginConfig> configs = new HashMap<>();
    private AbstractDatabase database;

    public PluginLoader(JavaPlugin plugin) {
        this.plugin = plugin;
        this.loggingProvider = new LoggingProvider(plugin.getLogger());
    }

    public static boolean hasClass(String name) {
        try {
            // forName also initializes the class, so its static initializers run when the class
            // exists.
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public File getDataFolder() {
        return plugin.getDataFolder();
    }

    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    public LoggingProvider getLoggingProvider() {
        return loggingProvider;
    }

    public PluginConfig getConfig(String name) {
        // The first call reads the file; later calls return the cached object even if the file has
        // changed on disk since.
        return configs.computeIfAbsent(fileName(name), file -> new PluginConfig(new File(getDataFolder(), file)));
    }

    public PluginConfig getMessages() {
        return getConfig("messages.yml");
    }

    /**
     * Works like loadFiles for one name: an existing file is kept, and only a missing one is
     * copied.
     */
    public void keepSaveConfig(String name) {
        loadFiles(name);
    }

    /**
     * Copies each named default from the jar into the data folder, unless the file is there already.
     */
    public void loadFiles(String... names) {
        for (String name : names) {
            String fileName = fileName(name);
            File target = new File(getDataFolder(), fileName);
            // An existing file is never overwritten, so edits survive and only a deleted file is
            // restored from the jar.
            if (target.exists()) {
                continue;
            }
            try (InputStream in = plugin.getClass().getClassLoader().getResourceAsStream(fileName)) {
                // A name with no default in the jar is logged and skipped, and the remaining names
                // are still copied.
                if (in == null) {
                    loggingProvider.warning("Arquivo padrão \"" + fileName + "\" não encontrado");
                    continue;
                }
                // Creates subfolders such as menus/ for names that contain a path.
                target.getParentFile().mkdirs();
                Files.copy(in, target.toPath());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public void registerCommand(Class<?>... commands) {
        for (Class<?> type : commands) {
            try {
                // Each class needs an accessible no-argument constructor and must be a Command; it
                // is registered with the lowercased plug-in name as fallback prefix.
                Command command = (Command) type.getDeclaredConstructor().newInstance();
                Bukkit.getServer().getCommandMap().register(plugin.getName().toLowerCase(), command);
            } catch (InvocationTargetException e) {
                // The constructor's own exception is thrown unwrapped; any other reflection
                // failure becomes an IllegalStateException that names the class.
                throw PluginLoader.<RuntimeException>rethrow(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Comando " + type.getName() + " não pôde ser criado", e);
            }
        }
    }

    public void runDelayedTask(Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLater(plugin, task, delay);
    }

    public AbstractDatabase getSqlDatabase() {
        // The database is created on the first call only, and the data folder is made first so
        // that database.db can be placed in it.
        if (database == null) {
            getDataFolder().mkdirs();
            database = new AbstractDatabase(new File(getDataFolder(), "database.db"));
        }
        return database;
    }

    private static String fileName(String name) {
        return name.endsWith(".yml") ? name : name + ".yml";
    }

    // Rethrows what a command's constructor threw, unchanged, as enable would have seen it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so any throwable, checked or not, leaves unchanged;
        // the return type only lets callers write throw, which is never reached.
        throw (T) thrown;
    }
}
