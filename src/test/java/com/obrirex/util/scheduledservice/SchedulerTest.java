/*
 * Drives the scheduler on virtual time, so periods pass instantly and run counts can be checked at
 * exact instants. A shared task records each run and disposes its own schedule on the third run.
 * Both an eager start and a delayed start are checked, and the tests expect that no run follows
 * the dispose.
 */
package com.obrirex.util.scheduledservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import reactor.core.publisher.Mono;
import reactor.test.scheduler.VirtualTimeScheduler;

class SchedulerTest {

    private static final Duration PERIOD = Duration.ofMinutes(1);
    private static final Duration NANO = Duration.ofNanos(1);

    /**
     * getOrSet installs virtual time for Reactor's default schedulers, so the scheduler's timers
     * follow advanceTimeBy.
     */
    private final VirtualTimeScheduler time = VirtualTimeScheduler.getOrSet();
    private final Scheduler scheduler = new Scheduler();
    private final List<Object> runs = new ArrayList<>();
    /** Records its argument and cancels its own schedule on the third run. */
    private final ScheduleRun task = (arg, disposable) -> {
        runs.add(arg);
        if (runs.size() == 3) {
            disposable.dispose();
        }
        return Mono.empty();
    };

    @AfterEach
    void resetTime() {
        // Resetting restores the real-time schedulers so later tests are not left on virtual time.
        VirtualTimeScheduler.reset();
    }

    private int runsAfter(final Duration duration) {
        time.advanceTimeBy(duration);
        return runs.size();
    }

    @Test
    void eagerTaskRunsAtOnceThenEachPeriodUntilItDisposes() {
        scheduler.acceptTaskEagerly(PERIOD, task, "arg");

        assertEquals(List.of("arg"), runs);
        // One nanosecond short of a period, the eager task still shows only its immediate run.
        assertEquals(1, runsAfter(PERIOD.minus(NANO)));
        assertEquals(2, runsAfter(NANO));
        assertEquals(3, runsAfter(PERIOD));
        // Ten more periods bring no runs, because the third run disposed the schedule.
        assertEquals(3, runsAfter(PERIOD.multipliedBy(10)));
    }

    @Test
    void delayedTaskRunsAtTheDelayThenEachPeriodUntilItDisposes() {
        final var delay = Duration.ofSeconds(30);
        scheduler.acceptTask(delay, PERIOD, task, "arg");

        // Before the 30 s delay nothing runs, and the first run falls exactly at the delay.
        assertEquals(0, runsAfter(delay.minus(NANO)));
        assertEquals(1, runsAfter(NANO));
        assertEquals(2, runsAfter(PERIOD));
        assertEquals(3, runsAfter(PERIOD));
        assertEquals(3, runsAfter(PERIOD.multipliedBy(10)));
        assertEquals(List.of("arg", "arg", "arg"), runs);
    }
}
