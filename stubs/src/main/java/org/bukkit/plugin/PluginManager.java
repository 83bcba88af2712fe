/*
 * Handlers are kept in a list that callEvent walks in registration order, and disabling a plugin
 * drops its handlers and scheduler tasks.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plugin manager: listeners, the events the server raises to them, and turning plugins on and off. */
public final class PluginManager {
    private record Handler(Class<?> type, Listener listener, EventExecutor executor, JavaPlugin plugin) {}

    private final List<Handler> handlers = new ArrayList<>();
    private final Set<JavaPlugin> enabled = new HashSet<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods())
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1)
                handlers.add(new Handler(m.getParameterTypes()[0], listener, (l, e) -> {
                    try {
                        m.invoke(l, e);
                    } catch (IllegalAccessException | InvocationTargetException ex) {
                        throw new IllegalStateException(m + " failed", ex);
                    }
                }, plugin));
    }

    public void registerEvent(Class<? extends Event> type, Listener listener, EventPriority priority,
                              EventExecutor executor, JavaPlugin plugin, boolean ignoreCancelled) {
        // Priority and ignoreCancelled are ignored in this stub, unlike Bukkit, which orders
        // handlers by priority.
        handlers.add(new Handler(type, listener, executor, plugin));
    }

    /** Hands the event to every handler registered for its type. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers))
            if (h.type.isInstance(event)) h.executor.execute(h.listener, event);
    }

    public void enablePlugin(JavaPlugin plugin) {
        if (enabled.add(plugin)) plugin.onEnable();
    }

    /** Runs onDisable, then drops the plugin's listeners and tasks. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.onDisable();
        handlers.removeIf(h -> h.plugin == plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
    }
}
