/*
 * Each new Server replaces the one used here; Bukkit's own setServer throws once one is set.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's static entry: it answers for the stand-in Server made last in this process. */
public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Collection<Player> getOnlinePlayers() { return List.copyOf(server.players.values()); }

    public static Player getPlayer(UUID id) {
        for (Player p : server.players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static Player getPlayerExact(String name) { return server.players.get(name.toLowerCase(Locale.ROOT)); }

    public static PluginManager getPluginManager() { return server.pluginManager; }

    public static BukkitScheduler getScheduler() { return server.scheduler; }
}
