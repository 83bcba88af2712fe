package org.bukkit;

import com.vexsoftware.votifier.model.Vote;
import com.vexsoftware.votifier.model.VotifierEvent;
import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server that hosts Bukkit plugins, doing the host's part and no more: it loads plugins
 * from their plugin.yml, ticks 20 times a second and runs a console line, if one
 * came, before each tick. No game runs in it.
 */
public final class Server {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
    }

    private static final Logger LOG = Logger.getLogger("Server");
    /** The online players, by lowercased name. */
    final Map<String, Player> players = new LinkedHashMap<>();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final File folder;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private int lines;

    /** The server keeps its plugins' folders under folder/plugins and becomes the one Bukkit answers for. */
    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    /** Loads and enables the plugin whose plugin.yml the loader holds. */
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
            .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name));
        plugins.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    public void tick() { scheduler.tick(); }

    /** Runs one console line; false once it was stop. */
    public boolean console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        switch (words[0]) {
            case "join" -> {
                Player p = new Player(words[1]);
                players.put(words[1].toLowerCase(Locale.ROOT), p);
                pluginManager.callEvent(new PlayerJoinEvent(p));
            }
            case "quit" -> players.remove(words[1].toLowerCase(Locale.ROOT));
            case "votifier" -> pluginManager.callEvent(new VotifierEvent(new Vote(words[1], words[2])));
            case "as" -> {
                Player p = Bukkit.getPlayerExact(words[1]);
                if (p == null) LOG.warning(words[1] + " is not online");
                else ZenleNixAPI.run(new ExecutionContext(p, "console", ++lines), words[2]);
            }
            case "stop" -> {
                stop();
                return false;
            }
            default -> ZenleNixAPI.run(new ExecutionContext(null, "console", ++lines), line);
        }
        return true;
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) pluginManager.disablePlugin(plugin);
    }

    /** Loads each plugin jar named on the command line, then ticks and takes console lines from standard input. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String jar : args)
            server.load(new URLClassLoader(new URL[]{new File(jar).toURI().toURL()}, Server.class.getClassLoader()));
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException e) {
                LOG.warning("The console closed: " + e);
            }
            input.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        for (long next = System.nanoTime(); ; next += 50_000_000L) {
            String line = input.poll();
            try {
                if (line != null && !line.isBlank() && !server.console(line)) return;
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "'" + line + "' failed", e);
            }
            server.tick();
            LockSupport.parkNanos(next + 50_000_000L - System.nanoTime());
        }
    }
}
