/*
 * Callback a Scheduler tick runs, given its argument and stopping Disposable.
 */
package com.obrirex.util.scheduledservice;

import reactor.core.Disposable;
import reactor.core.publisher.Mono;

public interface ScheduleRun {

    public Mono<?> runTask(Object arg, Disposable disposable);
}
