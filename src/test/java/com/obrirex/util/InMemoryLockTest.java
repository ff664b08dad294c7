/*
 * Checks that an in-memory lock admits one monitor at a time and that only the current holder can
 * release it.
 */
package com.obrirex.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import reactor.test.StepVerifier;

class InMemoryLockTest {

    private final InMemoryLock lock = new InMemoryLock();
    private final Object holder = new Object();
    private final Object other = new Object();

    @Test
    void secondMonitorAcquiresOnlyAfterHolderReleases() throws Exception {
        lock.acquireLock(holder).block();
        // The future stays incomplete while holder owns the lock, and it completes once holder
        // releases.
        final var acquired = lock.acquireLock(other).toFuture();
        assertFalse(acquired.isDone());

        assertTrue(lock.releaseLock(holder).block());
        acquired.get(5, TimeUnit.SECONDS);
        assertTrue(lock.releaseLock(other).block());
    }

    @Test
    void onlyTheHolderReleasesAndOnlyWhileHeld() {
        lock.acquireLock(holder).block();
        StepVerifier.create(lock.releaseLock(other))
                .expectError(IllegalMonitorStateException.class)
                .verify();

        assertTrue(lock.releaseLock(holder).block());
        // A second release by the same monitor, after the lock is free, yields false rather than
        // an error.
        assertFalse(lock.releaseLock(holder).block());
    }
}
