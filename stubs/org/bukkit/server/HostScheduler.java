// Stand-in for the Minecraft server (the host): part of the stand-in server itself, which runs this plug-in in place of a real server.
package org.bukkit.server;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

import java.util.Comparator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The host's scheduler: sync tasks run on one tick thread, 20 ticks a second; async tasks run on a pool. */
final class HostScheduler implements BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final Queue<Task> added = new ConcurrentLinkedQueue<>();
    private final PriorityQueue<Task> due = new PriorityQueue<>(Comparator.<Task>comparingLong(t -> t.nextRun).thenComparingInt(t -> t.id));
    private final ScheduledExecutorService async = new ScheduledThreadPoolExecutor(4, r -> daemon(r, "Server async"));
    private final Thread tickThread = daemon(this::tickLoop, "Server thread");
    private volatile long currentTick;
    private volatile boolean running = true;

    HostScheduler() {
        tickThread.start();
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    private void tickLoop() {
        long next = System.currentTimeMillis();
        while (running) {
            currentTick++;
            for (Task task; (task = added.poll()) != null; ) {
                due.add(task);
            }
            while (!due.isEmpty() && due.peek().nextRun <= currentTick) {
                Task task = due.poll();
                if (task.cancelled) continue;
                task.execute();
                if (task.period > 0 && !task.cancelled) {
                    task.nextRun = currentTick + task.period;
                    due.add(task);
                } else {
                    tasks.remove(task.id);
                }
            }
            next += TICK_MILLIS;
            try {
                Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Stops the tick thread and the async pool. */
    void shutdown() throws InterruptedException {
        running = false;
        tickThread.join();
        async.shutdownNow();
        async.awaitTermination(5, TimeUnit.SECONDS);
    }

    /**
     * No owner check here: a null owner, as the host itself passes, or a disabled plug-in is
     * accepted, whereas Bukkit rejects both; so scheduleSyncRepeatingTask never returns -1.
     */
    private BukkitTask sync(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        task.nextRun = currentTick + Math.max(delay, 0);
        tasks.put(task.id, task);
        added.add(task);
        return task;
    }

    private BukkitTask async(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, period);
        tasks.put(task.id, task);
        // Async delays and periods become milliseconds on the pool's own clock, not counts of the
        // tick thread's ticks, so they drift from sync tasks; Bukkit starts async tasks from its
        // tick loop.
        long delayMillis = Math.max(delay, 0) * TICK_MILLIS;
        task.future = period > 0
                ? async.scheduleAtFixedRate(task::execute, delayMillis, period * TICK_MILLIS, TimeUnit.MILLISECONDS)
                : async.schedule(() -> {
                    task.execute();
                    tasks.remove(task.id);
                }, delayMillis, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return sync(plugin, task, delay, Math.max(period, 1));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(period, 1));
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return runTaskTimer(plugin, task, delay, period).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) task.cancel();
    }

    void cancelTasks(Plugin plugin) {
        tasks.values().stream().filter(task -> task.owner == plugin).forEach(Task::cancel);
    }

    private final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private long nextRun;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin owner, Runnable runnable, long period) {
            this.owner = owner;
            this.runnable = runnable;
            this.period = period;
        }

        private void execute() {
            try {
                runnable.run();
            } catch (Throwable t) {
                Logger.getLogger("").log(Level.WARNING, "Task #" + id + " for "
                        + (owner == null ? "the server" : owner.getDescription().getFullName()) + " generated an exception", t);
            }
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }
}
