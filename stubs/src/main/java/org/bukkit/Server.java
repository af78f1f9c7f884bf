// Stand-in for a Bukkit server, which Maven Central does not serve: it loads plug-in jars, keeps the
// players, ticks the scheduler 20 times a second on its main thread and reads console lines:
//   join <name> | quit <name> | op <name> | <name>: /<command> <args> | /<command> <args>
//   papi <name> <text> | stop
// Usage: java -jar bukkit-standin.jar <plugin.jar>...
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * In Bukkit, Server is an interface that the server software implements; this stub is a concrete
 * class that also runs the players, the ops and the tick loop itself.
 */
public class Server {
    private final File directory;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    /** Names that have joined, kept in played.txt in the server's directory. */
    private final Set<String> played = ConcurrentHashMap.newKeySet();
    private final List<String> consoleReceived = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleReceived.add(stripColor(message));
            System.out.println(stripColor(message));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };
    private volatile boolean running = true;

    /** A server whose plugins/ folder lies in the given directory. */
    public Server(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
        try {
            if (Files.exists(playedFile())) {
                played.addAll(Files.readAllLines(playedFile()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        for (String jar : args) {
            server.pluginManager.enablePlugin(server.pluginManager.loadPlugin(new File(jar)));
        }
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null && server.running; line = in.readLine()) {
                    String typed = line;
                    server.scheduler.schedule(null, () -> server.handleConsoleLine(typed), 0, 0, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            server.scheduler.schedule(null, server::stop, 0, 0, false);
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Ready. Console lines: join <name>, quit <name>, op <name>, <name>: /<command>, /<command>, papi <name> <text>, stop");
        while (server.running) {
            server.scheduler.tick();
            Thread.sleep(50);
        }
    }

    /** Runs one console line on the main thread. */
    private void handleConsoleLine(String line) {
        String[] words = line.trim().split(" ", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1]);
                case "quit" -> quit(words[1]);
                case "op" -> setOp(words[1]);
                case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(getOfflinePlayer(words[1]), words[2]));
                case "stop" -> stop();
                default -> {
                    if (line.startsWith("/")) {
                        dispatchCommand(console, line.substring(1));
                    } else if (words[0].endsWith(":") && words[1].startsWith("/")) {
                        Player player = getPlayer(words[0].substring(0, words[0].length() - 1));
                        if (player == null) {
                            System.out.println(words[0] + " is not online");
                        } else {
                            dispatchCommand(player, line.substring(line.indexOf('/') + 1));
                        }
                    } else {
                        System.out.println("Unknown console line: " + line);
                    }
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("Missing words in: " + line);
        }
    }

    public Player join(String name) {
        Player player = new Player(this, name);
        if (played.add(name.toLowerCase())) {
            try {
                Files.writeString(playedFile(), name.toLowerCase() + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        players.put(name.toLowerCase(), player);
        System.out.println(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /**
     * Leaving only drops the player from the map and calls no event, unlike a Bukkit server, which
     * fires PlayerQuitEvent.
     */
    public void quit(String name) {
        if (players.remove(name.toLowerCase()) != null) {
            System.out.println(name + " left the game");
        }
    }

    /** Whether the name has joined this server, also in an earlier run. */
    public boolean hasPlayedBefore(String name) {
        return played.contains(name.toLowerCase());
    }

    private Path playedFile() {
        return new File(directory, "played.txt").toPath();
    }

    public void setOp(String name) {
        ops.add(name.toLowerCase());
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    /** Runs "command arg1 arg2 ..." as the sender, as if typed with a leading slash. */
    public void dispatchCommand(CommandSender sender, String commandLine) {
        // This stub returns nothing, unlike Bukkit's dispatchCommand, which returns whether a
        // command was found.
        String[] words = commandLine.split(" ");
        PluginCommand command = pluginManager.getCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    /** Disables every plug-in, which cancels their tasks, and ends the main loop. */
    public void stop() {
        for (Plugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        running = false;
    }

    public static String stripColor(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    public File getDirectory() {
        return directory;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public List<String> getConsoleReceived() {
        return consoleReceived;
    }

    public Player getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    public Collection<Player> getOnlinePlayers() {
        return new ArrayList<>(players.values());
    }

    /** The online player of that name, or one not online with the UUID the name gets on joining. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayer(name);
        return player != null ? player : new Player(this, name);
    }
}
