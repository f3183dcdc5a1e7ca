// Stands in for the Bukkit API: runs each task on the server tick that its delay reaches.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<BukkitTask>();
    private long tick;
    private int lastId;

    public int scheduleSyncDelayedTask(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskLater(plugin, task, delay).getTaskId();
    }

    /**
     * The plugin argument is ignored in this stub, whereas Bukkit rejects a null or disabled
     * plugin.
     */
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(++lastId, tick + delay, task);
        tasks.add(scheduled);
        return scheduled;
    }

    public void tick() {
        tick++;
        for (BukkitTask scheduled : new ArrayList<BukkitTask>(tasks)) {
            if (scheduled.tick <= tick) {
                tasks.remove(scheduled);
                scheduled.task.run();
            }
        }
    }
}
