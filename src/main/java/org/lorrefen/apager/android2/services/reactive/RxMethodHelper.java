/*
 * Wraps a Callable or an Action so it runs lazily on the computation scheduler when subscribed.
 * The Completable variants drop any Callable result and signal only completion or error. The
 * Observable variant emits the single returned value.
 */
package org.lorrefen.apager.android2.services.reactive;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public class RxMethodHelper {

    public static <T> Completable runMethodOnBackgroundThreadAsCompletable(Callable<T> runnable) {
        return Completable.fromCallable(runnable).subscribeOn(Schedulers.computation());
    }

    public static <T> Observable<T> runMethodOnBackgroundThreadAsObservable(Callable<T> runnable) {
        return Observable.fromCallable(runnable).subscribeOn(Schedulers.computation());
    }

    public static Completable runActionOnBackgroundThreadAsCompletable(Action action) {
        return Completable.fromAction(action).subscribeOn(Schedulers.computation());
    }
}
