/* Stand-in of the Bukkit server's scheduler: sync tasks run on the tick, async ones on other threads. */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final List<Future<?>> running = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final boolean async;
        final long period;
        long due;

        Task(Plugin owner, Runnable runnable, boolean async, long delay, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
            this.due = currentTick + Math.max(1, delay);
        }

        @Override
        public void run() {
            try {
                runnable.run();
            } catch (Throwable ex) {
                System.out.println("Task #" + id + " for " + (owner == null ? "the server" : owner.getName()) + " generated an exception");
                ex.printStackTrace(System.out);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, boolean async, long delay, long period) {
        Task task = new Task(plugin, runnable, async, delay, period);
        tasks.add(task);
        return task;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, false, delay, period).id;
    }

    @Override
    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, period).id;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    /**
     * Runs a server job on the next tick, as the main thread.
     */
    public void runTask(Runnable task) {
        schedule(null, task, false, 0, 0);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.owner == plugin) {
                tasks.remove(task);
            }
        }
    }

    /**
     * One server tick: runs the sync tasks that are due and hands the due async ones to threads.
     */
    public void tick() {
        currentTick++;
        running.removeIf(Future::isDone);
        for (Task task : tasks) {
            if (task.due > currentTick) {
                continue;
            }
            // A period of 0 here runs the task once, while Bukkit runs a repeating task given
            // period 0 every tick.
            if (task.period > 0) {
                task.due += task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                running.add(pool.submit(task));
            } else {
                task.run();
            }
        }
    }

    /**
     * Waits until the async tasks started so far have ended.
     */
    public void awaitAsync() throws InterruptedException {
        for (Future<?> future : running) {
            try {
                future.get();
            } catch (ExecutionException ex) {
                // Task.run reports its own failures.
            }
            running.remove(future);
        }
    }
}
