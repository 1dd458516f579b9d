/*
 * Keeps a counter for the whole process; incrementAndGet gives concurrent callers distinct values,
 * starting at 1.
 */
package com.evletix.duetgery.populerfttasya;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in this process, so PendingIntents never collide.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
