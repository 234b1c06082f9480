/*
 * Contract for a bus event: a type tag plus the payload it concerns.
 */
package net.veltano.neo.dagr.bus;

public interface Event<T> {
    public enum Type {
        STATE_CHANGE_HACK,
        PUSH, DEPENDENCY, 
        BUILD_STARTED, BUILD_OK, BUILD_ERROR,
        TRAVIS_OK, TRAVIS_ERROR,
    };
    
    public Type getType();
    
    public T get();
}
