package com.obrirex.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

/**
 * A lock that locks & unlocks asynchronously instead of blocking thread resources.
 * The monitor that locks the lock becomes the holder of the lock, and
 * only the holder can release the lock.
 * If a caller trys to acqire the lock, it will obtain a Mono with the acqiring operation.
 */
public class InMemoryLock {

    private final AtomicBoolean isLocked = new AtomicBoolean(false);

    private final AtomicReference<Sinks.One<Void>> lockReference;

    private Object lockHolder = null;

    public InMemoryLock() {
        // The starting sink is completed empty, so a caller that waits on it before any
        // acquisition resumes at once.
        final var lockHoldSink = Sinks.<Void>one();
        lockHoldSink.tryEmitEmpty();
        lockReference = new AtomicReference<>(lockHoldSink);
    }

    public Mono<Void> acquireLock(final Object monitor) {
        Objects.requireNonNull(monitor, "monitor cant be null");

        final boolean expect = false;
        final boolean update = true;
        if (isLocked.compareAndSet(expect, update)) {
            lockHolder = monitor;
            // Each acquisition installs a fresh, uncompleted sink; callers that lose the race wait
            // on it until the holder releases.
            lockReference.set(Sinks.one());
            return Mono.empty();
        }
        // A caller that loses the race waits for the current sink to complete, then retries the
        // compare-and-set. The defer keeps the retry from running before release.
        return lockReference.get()
                .asMono()
                .then(Mono.defer(() -> acquireLock(monitor)));
    }

    public Mono<Boolean> releaseLock(final Object monitor) {
        Objects.requireNonNull(monitor, "monitor cant be null");

        // Identity comparison: only the exact object that acquired the lock can release it.
        if (monitor == null || monitor != lockHolder) {
            return Mono.error(new IllegalMonitorStateException());
        }
        final boolean expect = true;
        final boolean update = false;
        // The sink is read before the flag flips, so only this holder's sink is completed, even if
        // a new holder installs a new one right after.
        final var lockHoldSink = lockReference.get();
        if (isLocked.compareAndSet(expect, update)) {
            lockHoldSink.tryEmitEmpty();
            return Mono.just(true);
        }
        // False when the lock was not held.
        return Mono.just(false);
    }
}
