// Stand-in for the game server (stubs/, not part of the plug-in): players, operators, whitelist, name
// bans, commands, listeners and the scheduler in memory, on one thread. It loads the plug-in named by
// plugin.yml on the classpath; its main reads console lines from standard input (see README).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

public class Server {

    /** Every line the server printed, colour codes removed. */
    public final List<String> output = new ArrayList<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Player> online = new LinkedHashMap<>();
    final BanList bans = new BanList();
    final World world = new World("world");
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final List<BukkitRunnable> tasks = new ArrayList<>();
    private final CommandSender console = new CommandSender("CONSOLE");

    /** Starts the server in the given folder and enables the plug-in. */
    @SuppressWarnings("unchecked")
    public Server(File folder) throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> yml = new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
        ((Map<String, Map<String, String>>) yml.get("commands"))
                .forEach((name, command) -> commands.put(name, new PluginCommand(command.get("usage"))));
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(name, new PluginDescriptionFile(String.valueOf(yml.get("version"))), new File(folder, "plugins/" + name));
        plugin.onEnable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("target/server"));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException e) {
                server.print(e.toString());
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        // 20 ticks a second; a console line is handled at the start of a tick.
        for (boolean running = true; running; Thread.sleep(50)) {
            try {
                String line = lines.poll();
                running = line == null || server.console(line);
                server.tick(1);
            } catch (Exception e) {
                server.print(e.toString());
            }
        }
    }

    /** Handles one console line; false for stop. */
    public boolean console(String line) {
        String[] words = line.split(" ", 2);
        boolean tab = words[0].equals("tab");
        String said = tab ? words[1] : line;
        int colon = said.indexOf(": ");
        if (line.equals("stop")) {
            print("Stopping the server");
            return false;
        } else if (words[0].equals("join")) {
            join(words[1]);
        } else if (words[0].equals("quit")) {
            quit(onlinePlayer(words[1]));
        } else if (words[0].equals("op")) {
            ((OfflinePlayer) player(words[1])).op = true;
        } else if (colon > 0 && !said.substring(0, colon).contains(" ")) {
            Player player = onlinePlayer(said.substring(0, colon));
            String text = said.substring(colon + 2);
            if (tab) {
                print(String.valueOf(tabComplete(player, text.substring(1))));
            } else if (text.startsWith("/")) {
                dispatch(player, text.substring(1));
            } else {
                print("<" + player.getName() + "> " + text);
            }
        } else {
            dispatch(console, line);
        }
        return true;
    }

    public void print(String line) {
        line = line.replaceAll("§.", "");
        output.add(line);
        System.out.println(line);
    }

    Player player(String name) {
        return players.computeIfAbsent(name, Player::new);
    }

    private Player onlinePlayer(String name) {
        Player player = online.get(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** The player connects, unless a name ban is in force. */
    public void join(String name) {
        BanEntry ban = bans.getBanEntry(name);
        if (ban != null) {
            print(name + " may not join: " + ban.getReason());
            return;
        }
        // Any unbanned name gets in here, whitelisted or not; a server enforcing its whitelist
        // refuses the others before any join event.
        Player player = player(name);
        online.put(name, player);
        print(name + " joined the game");
        callEvent(new PlayerJoinEvent(player));
    }

    public void quit(Player player) {
        if (online.remove(player.getName()) != null) {
            print(player.getName() + " left the game");
            callEvent(new PlayerQuitEvent(player));
        }
    }

    public Server getPluginManager() {
        return this;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    private void callEvent(Object event) {
        for (Listener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                // Handlers run in registration order with no EventPriority sorting, which Bukkit
                // applies.
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0] == event.getClass()) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A handler's exception reaches the caller here; Bukkit logs it and still
                        // calls the remaining handlers.
                        throw new IllegalStateException(e.getCause());
                    }
                }
            }
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    /** Runs a command line typed without its leading slash; quotes stay as typed. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /** What Tab offers after the text; with no answer from the command, the online names. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase());
        List<String> completions = command == null || command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        if (completions == null) {
            String last = words[words.length - 1].toLowerCase();
            completions = online.keySet().stream().filter(name -> name.toLowerCase().startsWith(last)).toList();
        }
        return completions;
    }

    public void schedule(BukkitRunnable task) {
        tasks.add(task);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            for (BukkitRunnable task : new ArrayList<>(tasks)) {
                if (task.tick()) {
                    tasks.remove(task);
                }
            }
        }
    }
}
