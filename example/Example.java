/*
 * Runs each utility once in sequence and prints what it observes. The lock step shows a second
 * monitor kept waiting until the first releases. The executor step prints a computed response with
 * its pass count. The provider step shows that a key's second supplier is not used. The scheduler
 * step runs a periodic task that cancels itself on its third run, and main blocks until then.
 */
import com.obrirex.util.InMemoryLock;
import com.obrirex.util.ThreadSafeExecutor;
import com.obrirex.util.ValueBaseObjectProvider;
import com.obrirex.util.scheduledservice.Scheduler;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import reactor.core.publisher.Mono;

/** Uses each part of the library as a caller would; the README says how to run it. */
public class Example {

    public static void main(final String[] args) throws InterruptedException {
        final var lock = new InMemoryLock();
        final var first = new Object();
        final var second = new Object();
        lock.acquireLock(first).block();
        // Converting to a future subscribes at once, so the acquire attempt is pending before the
        // isDone check and the release that follow.
        final var waiting = lock.acquireLock(second)
                .doOnSuccess(ignored -> System.out.println("lock: the second monitor acquired it"))
                .toFuture();
        System.out.println("lock: the first monitor holds it, the second is waiting: " + !waiting.isDone());
        // Releasing the first holder is what lets the pending acquire complete and print its
        // message.
        System.out.println("lock: the first monitor released it: " + lock.releaseLock(first).block());

        final var result = new ThreadSafeExecutor().executeThreadSafely(() -> 6 * 7);
        System.out.println("executor: response " + result.response() + " after " + result.triedTimes() + " pass(es)");

        final var provider = new ValueBaseObjectProvider<StringBuilder>();
        final var one = provider.getObject("greeting", () -> new StringBuilder("hello"));
        // The key is already filled, so this supplier is not called and two prints as "hello".
        final var two = provider.getObject("greeting", () -> new StringBuilder("not built"));
        System.out.println("provider: same object for one key: " + (one == two) + " (" + two + ")");

        final var runs = new AtomicInteger();
        final var cancelled = new CountDownLatch(1);
        // With a 100 ms period, an eager start runs at about 0, 100 and 200 ms.
        new Scheduler().acceptTaskEagerly(Duration.ofMillis(100), (arg, disposable) -> {
            System.out.println("scheduler: run " + runs.incrementAndGet() + " with " + arg);
            if (runs.get() == 3) {
                disposable.dispose();
                System.out.println("scheduler: the task cancelled its own schedule");
                cancelled.countDown();
            }
            return Mono.empty();
        }, "its argument");
        // Without this wait main could return before the third run cancels the schedule.
        cancelled.await();
    }
}
