package com.obrirex.util.scheduledservice;

import java.time.Duration;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;

public class Scheduler {

    public void acceptTaskEagerly(
            final Duration period,
            final ScheduleRun scheduleRun,
            final Object scheduleRunArg) {

        // The subscription's Disposable exists only after subscribe returns, so it reaches the
        // pipeline through a sink that the pipeline waits on.
        final var sink = Sinks.<Disposable>one();
        // Runs the task once right away, then every period.
        final var disposable = Flux.just(0) //Start the time
                .flatMap(emittedValue -> sink.asMono()) // wait for the disposable to be emitted
                .flatMap(_disposable -> scheduleRun.runTask(scheduleRunArg, _disposable) // run the initializing task
                .thenMany(Flux.interval(period, period)) // create a new flux tic based with period
                .flatMap(emittedValue -> scheduleRun.runTask(scheduleRunArg, _disposable))) // run the scheduled task
                .subscribe();
        sink.tryEmitValue(disposable);
    }

    public void acceptTask(
            final Duration delay,
            final Duration period,
            final ScheduleRun scheduleRun,
            final Object scheduleRunArg) {
        final var sink = Sinks.<Disposable>one();
        final var disposableWrap = new DisposableWrapper();
        // The first tick waits for the sink. The disposable is then kept in the wrapper, so later
        // ticks skip the sink. flatMap lets runs overlap when a task outlasts the period.
        final var disposable = Flux.interval(delay, period) // create a new flux tic based with delay and period
                .flatMap(emittedValue -> Mono.justOrEmpty(disposableWrap.getDisposable())
                    .switchIfEmpty(
                        Mono.defer(() -> sink.asMono() // wait for the disposable to be emitted
                    .doOnNext(disposableWrap::setDisposable))) // set this disposable as the new active disposable to be access by the outer execution
                    .flatMap(_disposable -> scheduleRun.runTask(scheduleRunArg, _disposable)) // run the scheduled task with the given disposable
                ).subscribe();
        sink.tryEmitValue(disposable);
    }

    class DisposableWrapper {

        public Disposable disposable;

        public Disposable getDisposable() {
            return disposable;
        }

        public void setDisposable(final Disposable disposable) {
            this.disposable = disposable;
        }
    }
}
