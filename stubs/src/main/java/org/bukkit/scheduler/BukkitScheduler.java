// Stand-in for the Paper 1.21.4 API: runs tasks on the main thread, counted in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    /** Runs the task on the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /**
     * Runs the task after {@code delay} ticks (0 = next tick), then every {@code period} ticks until
     * cancelled; a period below 1 runs it once.
     */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
