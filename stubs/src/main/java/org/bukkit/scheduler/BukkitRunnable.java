// Stand-in for the game server's API (stubs/, not part of the plug-in): only what NoEntrance calls.
// A task the server runs by ticks, on the thread that also runs commands and events.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable, BukkitTask {

    private long delay;
    private long period;
    private boolean cancelled;

    public BukkitTask runTask(JavaPlugin plugin) {
        return runTaskTimer(plugin, 0, 0);
    }

    public BukkitTask runTaskLater(JavaPlugin plugin, long delay) {
        return runTaskTimer(plugin, delay, 0);
    }

    /**
     * Scheduling twice is not refused here; Bukkit throws IllegalStateException.
     */
    public BukkitTask runTaskTimer(JavaPlugin plugin, long delay, long period) {
        this.delay = delay;
        this.period = period;
        Bukkit.getServer().schedule(this);
        return this;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    /** Called by the server once a tick; true when the task is done with. */
    public boolean tick() {
        if (cancelled) {
            return true;
        }
        if (--delay > 0) {
            return false;
        }
        run();
        delay = period;
        return period <= 0 || cancelled;
    }
}
