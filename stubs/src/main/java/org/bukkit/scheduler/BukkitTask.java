// Stand-in for the Paper 1.21.4 API: a task that the scheduler runs.
package org.bukkit.scheduler;

public interface BukkitTask {

    boolean isCancelled();

    void cancel();
}
