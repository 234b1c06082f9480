/*
 * Declares an empty class with no fields, methods or behavior.
 */
package net.veltano.neo.buildhub.odata;

public class BuildListServiceFactory {
}
