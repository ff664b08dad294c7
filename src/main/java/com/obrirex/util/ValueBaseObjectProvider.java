package com.obrirex.util;

import com.obrirex.util.scheduledservice.Scheduler;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import reactor.core.publisher.Mono;

public class ValueBaseObjectProvider<T> {

    private final ThreadSafeExecutor threadSafeExecutor = new ThreadSafeExecutor();
    /**
     * Values are held weakly, so an entry is rebuilt from the supplier once nothing else
     * references its value.
     */
    private final WeakHashMap<String, WeakReference<T>> cache = new WeakHashMap<>();
    private static final Duration CLEAN_UP_SCHEDULE;
    private static final Scheduler scheduler;

    static {
        var version = System.getProperty("java.specification.version");
        var v = Double.parseDouble(version);
        // Throwing here fails class initialisation, so the class cannot be used on older runtimes.
        if (v < 1.7) {
            throw new UnsupportedClassVersionError("ValueBaseObjectProvider requires Java 7 or higher. Detected: " + version);
        }
        CLEAN_UP_SCHEDULE = Duration.ofMinutes(10);
        scheduler = new Scheduler();
    }

    public T getObject(final String key, final Supplier<T> fallBackSupplier) {
        Objects.requireNonNull(key, "key cant be null");
        Objects.requireNonNull(fallBackSupplier, "fallBackSupplier cant be null");

        key.intern();
        // With no limit this waits for any other run, so the check-and-fill runs one caller at a
        // time.
        // The value is returned from inside the run, so it stays strongly held until the caller has it.
        return threadSafeExecutor.executeThreadSafely(() -> {
            final var reference = cache.get(key);
            final var cached = reference == null ? null : reference.get();
            if (cached == null) {
                final var fallBack = fallBackSupplier.get();
                cache.put(key, new WeakReference<>(fallBack));
                schedule(key);
                return fallBack;
            }
            return cached;
        }).response();
    }

    private void schedule(final String key) {
        // Ten minutes after a fill, and every ten minutes after that, it drops the entry if its
        // value was collected, then stops its own task.
        scheduler.acceptTask(
                CLEAN_UP_SCHEDULE,
                CLEAN_UP_SCHEDULE,
                // Runs under the same executor as getObject, as the map is not thread-safe.
                (arg, disposable) -> threadSafeExecutor.executeThreadSafely(() -> {
                    if (cache.get(key) == null) {
                        disposable.dispose();
                        return Mono.empty();
                    }
                    if (cache.get(key)
                            .get() == null) {
                        cache.remove(key);
                        disposable.dispose();
                    }
                    return Mono.empty();
                }).response(),
                null);
    }
}
