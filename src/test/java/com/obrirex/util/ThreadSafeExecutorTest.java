/*
 * Checks how the executor treats a caller while another action is still running. A background
 * action holds the executor until a latch opens. Meanwhile the test expects a fail-fast call and a
 * bounded-retry call to return null responses without running their action. It expects a plain
 * call to wait and then run. A last test expects a throwing action still to leave the executor
 * free.
 */
package com.obrirex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ThreadSafeExecutorTest {

    private final ThreadSafeExecutor executor = new ThreadSafeExecutor();

    @Test
    void runsTheActionInOnePass() {
        final var result = executor.executeThreadSafely(() -> "done");

        assertEquals("done", result.response());
        assertEquals(1, result.triedTimes());
    }

    @Test
    void whileAnotherActionRunsCallersFailGiveUpOrWait() throws Exception {
        final var started = new CountDownLatch(1);
        final var finish = new CountDownLatch(1);
        // The background action blocks on finish, holding the executor for up to 10 seconds.
        CompletableFuture.runAsync(() -> executor.executeThreadSafely(() -> {
            started.countDown();
            try {
                return finish.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }));
        // Ensures the background action really occupies the executor before the contending calls
        // start.
        started.await();
        final var runs = new AtomicInteger();
        final Supplier<Long> action = () -> {
            runs.incrementAndGet();
            return finish.getCount();
        };

        // The true flag makes the call give up after a single pass.
        final var failed = executor.executeThreadSafely(action, true);
        assertNull(failed.response());
        assertEquals(1, failed.triedTimes());
        // With false and 3, the call is expected to try three passes and then return a null
        // response.
        final var gaveUp = executor.executeThreadSafely(action, false, 3);
        assertNull(gaveUp.response());
        assertEquals(3, gaveUp.triedTimes());
        assertEquals(0, runs.get());

        // The one-argument form waits instead of giving up, so it finishes only after finish
        // opens.
        final var waiting = CompletableFuture.supplyAsync(() -> executor.executeThreadSafely(action));
        finish.countDown();
        // finish.getCount() is 0 after the countDown, so the waiting call's response is 0L.
        assertEquals(0L, waiting.get(10, TimeUnit.SECONDS).response());
        assertEquals(1, runs.get());
    }

    @Test
    void aThrowingActionStillFreesTheExecutor() {
        assertThrows(IllegalStateException.class, () -> executor.executeThreadSafely(() -> {
            throw new IllegalStateException();
        }));

        // The fail-fast call succeeds, which shows the thrown action left the executor free.
        assertEquals("next", executor.executeThreadSafely(() -> "next", true).response());
    }
}
