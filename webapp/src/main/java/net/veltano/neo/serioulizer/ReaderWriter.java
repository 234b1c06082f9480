/*
 * Joins the Reader and Writer contracts into one type for T.
 */
package net.veltano.neo.serioulizer;

public interface ReaderWriter<T> extends Reader<T>, Writer<T>{
}
