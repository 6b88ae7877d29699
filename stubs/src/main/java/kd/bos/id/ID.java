/*
 * Stand-in for the platform's ID service: new long ids, increasing, never reused in a run.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(100000001L);

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    /** Moves the next id past an id already in the store. */
    public static void seen(long id) {
        NEXT.accumulateAndGet(id + 1, Math::max);
    }
}
