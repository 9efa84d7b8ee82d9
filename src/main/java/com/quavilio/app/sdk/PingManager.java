/*
 * Schedules ScheduledTask instances on one shared single-thread executor, so task runs never
 * overlap. start registers a task and schedules it at a fixed delay, and notifyPingSent queues an
 * extra immediate run of every started task. Both paths end up calling execute on the executor
 * thread.
 */
package com.quavilio.app.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs its scheduled tasks one at a time on its own thread, each every period.
 */
class PingManager {
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  private final List<ScheduledTask> tasks = new ArrayList<>();

  /** Runs every task at once, as after a ping was handed over. */
  void notifyPingSent() {
    for (ScheduledTask task : tasks) {
      task.run();
    }
  }

  /**
   * Subclasses put their work in execute; its boolean result is dropped by both scheduling paths.
   */
  abstract class ScheduledTask implements Runnable {
    private final long delay;
    private final long period;

    ScheduledTask(String name, long delay, long period) {
      this.delay = delay;
      this.period = period;
    }

    public abstract boolean execute();

    /** Runs the task every period (ms), first after the delay. */
    void start() {
      tasks.add(this);
      // With a fixed delay, the period counts from the end of one run to the start of the next; an
      // exception thrown from execute ends the periodic runs.
      executor.scheduleWithFixedDelay(this::execute, delay, period, TimeUnit.MILLISECONDS);
    }

    /** Runs the task once, at once. */
    @Override
    public void run() {
      // Only queued: the run waits behind whatever is already on the executor's single thread.
      executor.execute(this::execute);
    }
  }
}
