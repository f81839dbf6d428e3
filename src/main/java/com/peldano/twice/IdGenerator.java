package com.peldano.twice;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ within the process, so PendingIntents never replace each
 * other.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
