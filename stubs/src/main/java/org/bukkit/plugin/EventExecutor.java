package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Stand-in for Bukkit's EventExecutor: hands one event to a listener. */
public interface EventExecutor {
    void execute(Listener listener, Event event);
}
