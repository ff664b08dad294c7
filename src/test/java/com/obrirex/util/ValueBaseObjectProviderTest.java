/*
 * Checks that the provider keeps one object per key and calls the supplier only when the key has
 * no live value. The shared supplier counts each build, so the tests can tell a reused object from
 * a rebuilt one. The tests expect a value to be built again only after the collector clears it.
 * Repeated collections during fills must never make getObject return null.
 */
package com.obrirex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class ValueBaseObjectProviderTest {

    private final ValueBaseObjectProvider<Object> provider = new ValueBaseObjectProvider<>();
    private final AtomicInteger built = new AtomicInteger();
    /**
     * built counts supplier calls, so equal counts across calls prove the stored object was
     * reused.
     */
    private final Supplier<Object> supplier = () -> {
        built.incrementAndGet();
        return new Object();
    };

    @Test
    void oneKeyGivesTheSameObjectBuiltOnce() {
        final var first = provider.getObject("key", supplier);

        assertSame(first, provider.getObject("key", supplier));
        assertEquals(1, built.get());
    }

    @Test
    void refusesANullKeyOrSupplier() {
        assertThrows(NullPointerException.class, () -> provider.getObject(null, supplier));
        assertThrows(NullPointerException.class, () -> provider.getObject("key", null));
    }

    @Test
    void buildsTheValueAgainOnceItWasCollected() throws InterruptedException {
        // Only a weak reference is kept here, so nothing in the test keeps the value reachable.
        final var value = new WeakReference<>(provider.getObject("key", supplier));
        // Tries at most 100 collections about 10 ms apart, stopping as soon as the value is
        // cleared.
        for (int i = 0; i < 100 && value.get() != null; i++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(value.get());

        assertNotNull(provider.getObject("key", supplier));
        // A count of 2 shows the collected entry was rebuilt rather than found.
        assertEquals(2, built.get());
    }

    @Test
    void aCollectionJustAfterTheFillStillReturnsTheValue() throws InterruptedException {
        provider.getObject("warm-up", supplier); // loads the classes before the collections start
        final var collecting = new AtomicBoolean(true);
        // Calls System.gc() nonstop so that a collection can fall right after a fill.
        final var collector = new Thread(() -> {
            while (collecting.get()) {
                System.gc();
            }
        });
        collector.start();
        try {
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            // Each pass uses a new key, so every call builds and returns a fresh value that is
            // only weakly held elsewhere.
            for (int i = 0; System.nanoTime() < deadline; i++) {
                assertNotNull(provider.getObject("key" + i, supplier));
            }
        } finally {
            collecting.set(false);
            // Joining the collector stops its GC loop before the next test runs.
            collector.join();
        }
    }
}
