// Stand-in for the Bukkit API, which Maven Central does not serve: a scheduler driven by ticks. The
// server's main thread calls tick() 20 times a second; a test may call it itself instead of waiting.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    private static final class Task {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        final boolean async;
        long due;

        Task(Plugin plugin, Runnable runnable, long due, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
            this.async = async;
        }
    }

    public void runTask(Plugin plugin, Runnable task) {
        schedule(plugin, task, 0, 0, false);
    }

    public void runTaskLater(Plugin plugin, Runnable task, long delay) {
        schedule(plugin, task, delay, 0, false);
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period, true);
    }

    /** Safe from any thread. A plug-in that is not enabled may not schedule; a null plug-in is the server. */
    public synchronized void schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (plugin != null && !plugin.isEnabled()) {
            throw new IllegalStateException(plugin.getName() + " attempted to schedule a task while disabled");
        }
        tasks.add(new Task(plugin, runnable, currentTick + Math.max(1, delay), period, async));
    }

    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** One tick on the calling thread: due tasks run here, asynchronous ones on the pool. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Iterator<Task> it = tasks.iterator(); it.hasNext();) {
                Task task = it.next();
                if (task.due <= currentTick) {
                    due.add(task);
                    if (task.period > 0) {
                        task.due += task.period;
                    } else {
                        it.remove();
                    }
                }
            }
        }
        for (Task task : due) {
            if (task.plugin == null || task.plugin.isEnabled()) {
                // Only RuntimeException is caught; Bukkit catches any Throwable, while here an
                // Error leaves tick() early.
                Runnable guarded = () -> {
                    try {
                        task.runnable.run();
                    } catch (RuntimeException e) {
                        Logger.getLogger("Server").log(Level.WARNING, "Task failed", e);
                    }
                };
                if (task.async) {
                    asyncPool.execute(guarded);
                } else {
                    guarded.run();
                }
            }
        }
    }

    public void tick(long ticks) {
        for (long i = 0; i < ticks; i++) {
            tick();
        }
    }
}
