/*
 * Runs a supplier only once the action that last claimed the shared state has recorded its id as
 * finished, so claimed actions run one after another. Each call takes a new id and spins until the
 * finish marker matches the current state id. It then claims the state by compare-and-set, runs
 * the action, and records its id as finished.
 */
package com.obrirex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class ThreadSafeExecutor {

    private static final Integer ID_LIMIT = Integer.MAX_VALUE - 1;
    private static final Integer PIONEER_ID = -1;
    private static final String FINISH_KEY = "FINISH";

    /**
     * Ids start at -1, so the first call gets 0.
     */
    private final AtomicInteger idIssuer = new AtomicInteger(PIONEER_ID);
    private final AtomicReference<State> state = new AtomicReference<>(new State(PIONEER_ID));
    private final Map<String, Integer> finished = new ConcurrentHashMap<>() {
        {
            // The marker starts equal to the initial state's id, so the first caller finds nothing
            // running.
            put(FINISH_KEY, PIONEER_ID);
        }
    };

    record State(Integer id) {}

    /**
     * Returns a null response when it gives up. triedTimes counts loop passes, so a trialTime of 3
     * gives up after the third pass.
     */
    private <T> ExecuteResult<T> executeThreadSafely(Supplier<T> action, Boolean failOnAnotherThreadPresent, Integer trialTime) {

      failOnAnotherThreadPresent = failOnAnotherThreadPresent == null ? false : failOnAnotherThreadPresent;
        // Resetting at ID_LIMIT keeps incrementAndGet from overflowing; the next id is 0 again.
        idIssuer.compareAndSet(ID_LIMIT, PIONEER_ID);
        final var incoming = new State(idIssuer.incrementAndGet());
        int times = 0;
        while (true) {
            ++times;
            final var current = state.get();
            final var currentId = current.id();
            // A mismatch means the action that claimed the current state has not yet recorded its
            // finish.
            if (finished.get(FINISH_KEY) != currentId) {
                // With no fail flag and no trialTime, this spins until the running action
                // finishes.
                if (!failOnAnotherThreadPresent
                        && (trialTime == null || times < trialTime)) {
                    continue;
                }
                return new ExecuteResult<>(null, times);
            }
            // Only one caller can swap out a given current state, which keeps claimed actions from
            // overlapping.
            if (state.compareAndSet(current, incoming)) {
                T t = null;
                try {
                    t = action.get();
                } finally {
                    // Recorded in finally so a throwing action still lets waiting callers proceed.
                    finished.put(FINISH_KEY, incoming.id());
                }
                return new ExecuteResult<>(t, times);
            }
            //Another thread has taken the state before me, so
            //current process needs to decide to 
            //fail instantly or continue trying
            if (failOnAnotherThreadPresent ||
                    (trialTime != null && times >= trialTime)) {
                return new ExecuteResult<>(null, times);
            }
        }
    }

    public <T> ExecuteResult<T> executeThreadSafely(Supplier<T> action,
            boolean failOnAnotherThreadPresent, int trialTime) {

        // The casts select the private Boolean/Integer overload instead of calling this method
        // again.
        return executeThreadSafely(action, (Boolean) failOnAnotherThreadPresent, (Integer) trialTime);
    }

    public <T> ExecuteResult<T> executeThreadSafely(Supplier<T> action,
            boolean failOnAnotherThreadPresent) {

        return executeThreadSafely(action, failOnAnotherThreadPresent, null);
    }

    public <T> ExecuteResult<T> executeThreadSafely(Supplier<T> action) {
        return executeThreadSafely(action, null, null);
    }

    /**
     * triedTimes counts every loop pass, including the successful one.
     */
    public static record ExecuteResult<T>(T response, int triedTimes) {}
}
