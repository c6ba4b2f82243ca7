// Stand-in for the Minecraft server (the host): part of the stand-in server itself, which runs this plug-in in place of a real server.
package org.bukkit.server;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * Plays the host's part for one plug-in: in the working directory (the server folder) it loads the plugin.yml
 * found on the class path, gives the plug-in the data folder plugins/&lt;name&gt;, loads and enables it, runs the
 * scheduler, dispatches each line of standard input as a console command, and at the end of input disables the
 * plug-in, stops its threads and returns. One world, "world"; no players.
 */
public final class HostServer implements Server, PluginManager, CommandMap {
    private static final Logger LOG = Logger.getLogger("");
    private final HostScheduler scheduler = new HostScheduler();
    private final Map<String, Command> commands = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final World world = new HostWorld("world");
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            LOG.info(ChatColor.stripColor(message));
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public static void main(String[] args) throws Exception {
        setUpLogging();
        HostServer server = new HostServer();
        Bukkit.setServer(server);
        server.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
    }

    /** Server log lines: "[HH:mm:ss LEVEL]: message", then the stack trace if any, on standard output. */
    private static void setUpLogging() throws UnsupportedEncodingException {
        Arrays.stream(LOG.getHandlers()).forEach(LOG::removeHandler);
        StreamHandler handler = new StreamHandler(System.out, new Formatter() {
            @Override
            public String format(LogRecord record) {
                StringWriter out = new StringWriter();
                out.append('[').append(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss"))).append(' ')
                        .append(record.getLevel().getName()).append("]: ").append(formatMessage(record)).append('\n');
                if (record.getThrown() != null) record.getThrown().printStackTrace(new PrintWriter(out));
                return out.toString();
            }
        }) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        handler.setEncoding(StandardCharsets.UTF_8.name());
        LOG.addHandler(handler);
    }

    private void run(BufferedReader input) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = HostServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("No plugin.yml on the class path");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File("plugins", description.getName()));
        onServerThread(() -> {
            try {
                plugin.getLogger().info("Loading " + description.getFullName());
                plugin.onLoad();
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, t.getMessage() + " initializing " + description.getFullName() + " (Is it up to date?)", t);
            }
            plugin.getLogger().info("Enabling " + description.getFullName());
            try {
                plugin.setEnabled(true);
            } catch (Throwable t) {
                LOG.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName() + " (Is it up to date?)", t);
                disable(plugin);
            }
        });
        LOG.info("Done! Type a command, one a line; the end of input stops the server.");
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.trim();
            if (!command.isEmpty()) onServerThread(() -> dispatchCommand(console, command));
        }
        LOG.info("Stopping the server");
        onServerThread(() -> {
            if (plugin.isEnabled()) disable(plugin);
        });
        scheduler.shutdown();
    }

    /** Runs the action on the tick thread and waits for it. */
    private void onServerThread(Runnable action) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                action.run();
            } finally {
                done.complete(null);
            }
        });
        done.join();
    }

    private void disable(JavaPlugin plugin) {
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(handler -> handler.plugin == plugin);
    }

    @Override
    public String getVersion() {
        return "stand-in (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public int broadcastMessage(String message) {
        console.sendMessage(message);
        return 1;
    }

    /** Runs the command line through the command map; an unknown command is answered as such. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        if (dispatch(sender, commandLine)) return true;
        sender.sendMessage("Unknown command. Type \"/help\" for help.");
        return false;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.of();
    }

    @Override
    public Player getPlayer(String name) {
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return null;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public World getWorld(String name) {
        // Exact, case-sensitive match here; Bukkit looks world names up ignoring case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public CommandMap getCommandMap() {
        return this;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        // Size is checked by HostInventory, but owner and title are dropped, while Bukkit keeps
        // the owner as the inventory's holder and shows the title.
        return new HostInventory(size);
    }

    /** Registers the command under its name and under prefix:name; false when its name was taken. */
    @Override
    public boolean register(String fallbackPrefix, Command command) {
        // Only the name and its prefixed form are registered; Bukkit also registers the command's
        // aliases.
        String name = command.getName().toLowerCase(Locale.ROOT);
        commands.putIfAbsent(fallbackPrefix.toLowerCase(Locale.ROOT) + ":" + name, command);
        return commands.putIfAbsent(name, command) == null;
    }

    private Command getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** First word (a leading '/' dropped) = the command's name, the rest = its arguments; false when unknown. */
    private boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split(" +");
        Command command = getCommand(words[0]);
        if (command == null) return false;
        try {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "'", t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        List<Method> methods = new ArrayList<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        // Neither the handler's EventPriority nor ignoreCancelled is read, so handlers run in
        // registration order for every event; Bukkit orders them by priority and can skip
        // cancelled events.
        for (Method method : methods) {
            if (!method.isAnnotationPresent(EventHandler.class) || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])
                    || handlers.stream().anyMatch(h -> h.listener == listener && h.method.equals(method))) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, plugin));
        }
    }

    @Override
    public void callEvent(Event event) {
        // No thread check here; Bukkit throws when a synchronous event is fired off the main
        // thread.
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                LOG.log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + handler.plugin.getDescription().getFullName(), cause);
            }
        }
    }

    private static final class Handler {
        private final Listener listener;
        private final Method method;
        private final Plugin plugin;

        private Handler(Listener listener, Method method, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.plugin = plugin;
        }
    }
}
