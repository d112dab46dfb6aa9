package com.mivorio.dev842139.app1061805;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide unique request codes for PendingIntents (was also called RequestCodes). */
public final class IdGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    /** Thread-safe; strictly increasing from 1000, never repeats within the process. */
    public static int next() {
        return NEXT.getAndIncrement();
    }
}
