// Stand-in for Minecraft 1.21.1: task queue of a game thread; execute() queues, runAllTasks() runs what is queued.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger(BlockableEventLoop.class);
    private final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    /** Always queued: the task runs when the owner next runs its tasks, never inside this call. */
    @Override public void execute(Runnable task) {
        pending.add(task);
    }

    /** Runs queued tasks, including ones queued meanwhile; a failing task is logged, as the game does. */
    public void runAllTasks() {
        for (Runnable task; (task = pending.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task", e);
            }
        }
    }
}
