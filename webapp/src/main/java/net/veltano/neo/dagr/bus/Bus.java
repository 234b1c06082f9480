/*
 * Declares an event bus that sends typed batches of entities tagged with a source and lets readers
 * subscribe through an RxJava Observable.
 */
package net.veltano.neo.dagr.bus;

import io.reactivex.Observable;

import java.util.Collection;

public interface Bus<T, S> {

    void send(BusEvent.Type type, Collection<T> entities, String source);
    Observable<BusEvent<T>> toObservable();
    S getScope();
    
}
