// Stub: part of the plain stand-in of the Instabug SDK (com.instabug.library.util), replacing the served
// instabug-core 9.1.4, which has no Debouncer. Of calls coming within the interval of each other only the
// last one goes through, the interval after it: a Runnable is run then (on the computation scheduler), an
// Observable is subscribed then; the earlier Runnables never run, the earlier Observables complete empty.
package com.instabug.library.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

public class Debouncer {

    private final long intervalMillis;
    private final AtomicLong lastCall = new AtomicLong();

    public Debouncer(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public void debounce(final Runnable runnable) {
        final long call = lastCall.incrementAndGet();
        Completable.timer(intervalMillis, TimeUnit.MILLISECONDS).subscribe(new Action() {
            @Override
            public void run() {
                if (lastCall.get() == call) {
                    runnable.run();
                }
            }
        });
    }

    public <T> Observable<T> debounce(final Observable<T> observable) {
        final long call = lastCall.incrementAndGet();
        return Observable.timer(intervalMillis, TimeUnit.MILLISECONDS)
                .flatMap(new Function<Long, ObservableSource<T>>() {
                    @Override
                    public ObservableSource<T> apply(Long tick) {
                        return lastCall.get() == call ? observable : Observable.<T>empty();
                    }
                });
    }
}
