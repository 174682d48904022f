/*
 * Counts up from 1 in one process-wide atomic counter, so concurrent callers get distinct codes;
 * it starts again at 1 in each new process.
 */
package com.mivorio.dev805483.app912635;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fresh request codes for PendingIntents. Extras do not make PendingIntents distinct, so each one
 * the screens build gets its own code.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId() {
        return lastId.incrementAndGet();
    }

    public static int next() {
        return nextId();
    }

    public static int generate() {
        return nextId();
    }
}
