/*
 * The counter starts at 1000 and incrementAndGet is atomic, so the first code is 1001 and
 * concurrent callers get different codes.
 */
package com.mivorio.dev786971.tohami.app912521;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that differ on every call, for PendingIntents that must not replace
 * one another.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
