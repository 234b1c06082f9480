/*
 * Prints one random version 4 UUID to standard output, ignoring arguments.
 */
package net.veltano.neo.geppaequo.uuid;

public class Main {
    public static void main(String[] args) {
        // toString gives the 36-character hyphenated form.
        System.out.println(java.util.UUID.randomUUID());
    }
}
