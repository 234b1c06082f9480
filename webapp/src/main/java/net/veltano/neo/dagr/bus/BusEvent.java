/*
 * Describes one bus event: its lifecycle type, the single value it carries, and the name of the
 * source that sent it.
 */
package net.veltano.neo.dagr.bus;

public interface BusEvent<T> {

    public enum Type {
        INITIALIZE, STATE_CHANGE_HACK, MAGIC_CLEAN,
        SMUDGE, 
        CLEAN_ORDER_OK, CLEAN_ORDER_ERROR, CLEAN_STARTED, CLEAN_OK, CLEAN_WARNING, CLEAN_ERROR, CLEAN_ABORTED,
        TERMINATE
    }

    Type         getType();

    T            get();

    String       getSource();

}
