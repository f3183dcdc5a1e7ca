// Stands in for the Bukkit API: a task that runs on a later server tick.
package org.bukkit.scheduler;

public class BukkitTask {
    private final int taskId;
    final long tick;
    final Runnable task;

    BukkitTask(int taskId, long tick, Runnable task) {
        this.taskId = taskId;
        this.tick = tick;
        this.task = task;
    }

    public int getTaskId() {
        return taskId;
    }
}
