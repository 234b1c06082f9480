/*
 * Contract for a bus that publishes typed repository events as observables.
 */
package net.veltano.neo.dagr.bus;

import net.veltano.neo.dagr.bus.BusEvent.Type;

import rx.Observable;

public interface Bus<T> {
	void send(Type type, String repo_fullname, String ref);
		
	Observable<BusEvent<T>> toObservable();
}
