/*
 * Runs jobs on a single thread, with a waiting queue that orders BaseTask jobs by priority and
 * then by submission order. execute stamps each BaseTask with a rising number from a shared
 * counter before handing it to ThreadPoolExecutor. The PriorityBlockingQueue comparator then takes
 * the lowest priority ordinal first and, among equals, the oldest (FIFO) or newest (LIFO) number.
 * Only queued tasks are reordered: a task submitted while the worker is idle starts at once.
 */
package com.sunmi.externalprinterlibrary2.task;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PriorityExecutor extends ThreadPoolExecutor {
    private static final int CORE_POOL_SIZE = 1;
    private static final int MAXIMUM_POOL_SIZE = 1;
    private static final int KEEP_ALIVE = 0;

    /**
     * The counter is static, so sequence numbers keep rising across all executor instances.
     */
    private static final AtomicLong SEQ_SEED = new AtomicLong(0);
    private static final Comparator<Runnable> FIFO = (r1, r2) -> {
        if (r1 instanceof BaseTask && r2 instanceof BaseTask) {
            int priorityDiff = ((BaseTask) r1).priority.ordinal() - ((BaseTask) r2).priority.ordinal();
            if (priorityDiff == 0) {
                return (int) (((BaseTask) r1).SEQ - ((BaseTask) r2).SEQ);
            } else {
                return priorityDiff;
            }
        }
        // A runnable that is not a BaseTask compares equal to everything, so its place in the heap
        // is not defined by priority.
        return 0;
    };
    private static final Comparator<Runnable> LIFO = (r1, r2) -> {
        if (r1 instanceof BaseTask && r2 instanceof BaseTask) {
            int priorityDiff = ((BaseTask) r1).priority.ordinal() - ((BaseTask) r2).priority.ordinal();
            if (priorityDiff == 0) {
                // The operands are swapped relative to FIFO, so the higher SEQ sorts first and the
                // newest equal-priority task runs next.
                return (int) (((BaseTask) r2).SEQ - ((BaseTask) r1).SEQ);
            } else {
                return priorityDiff;
            }
        }
        return 0;
    };

    public PriorityExecutor(boolean fifo) {
        this(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, fifo);
    }

    public PriorityExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, boolean fifo) {
        // 100 is only the initial capacity, because PriorityBlockingQueue grows without bound.
        // Offers therefore never fail, so the pool never adds threads beyond the core size.
        this(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new PriorityBlockingQueue<>(100, fifo ? FIFO : LIFO), Executors.defaultThreadFactory());
    }

    public PriorityExecutor(int corePoolSize, int maxPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maxPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    public void execute(Runnable runnable) {
        if (runnable instanceof BaseTask) {
            ((BaseTask) runnable).SEQ = SEQ_SEED.getAndIncrement();
        }
        super.execute(runnable);
    }
}
