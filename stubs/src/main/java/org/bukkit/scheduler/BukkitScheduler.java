package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks run on the server's main thread when tick() reaches them, 20 ticks a second. */
public final class BukkitScheduler {
    private record Task(JavaPlugin plugin, Runnable run, long due, long period) {}

    private final List<Task> tasks = new ArrayList<>();
    private long now;

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskTimer(plugin, task, 0, 0); }

    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { runTaskTimer(plugin, task, delay, 0); }

    /** A period of 0 runs the task once; a delay of 0 means the next tick. */
    public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, now + Math.max(1, delay), period));
    }

    public void cancelTasks(JavaPlugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** One tick: the tasks that are due run, in the order they were scheduled. */
    public void tick() {
        now++;
        for (Task t : List.copyOf(tasks)) {
            if (t.due > now) continue;
            tasks.remove(t);
            if (t.period > 0) tasks.add(new Task(t.plugin, t.run, now + t.period, t.period));
            t.run.run();
        }
    }
}
