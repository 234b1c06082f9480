/*
 * Event with one payload; `Type` lists every kind the bus accepts.
 */
package net.veltano.neo.dagr.bus;

public interface BusEvent<T> {
	public static enum Type {
		STATE_CHANGE_HACK,
		PUSH, DEPENDENCY,
		BUILD_STARTED,
		BUILD_OK, BUILD_ERROR,
		TRAVIS_OK, TRAVIS_ERROR
		}

	Type getType();
	T get();
}
