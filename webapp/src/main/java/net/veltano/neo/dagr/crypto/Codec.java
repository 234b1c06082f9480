/*
 * Contract for encrypting a string to characters and decrypting it back.
 */
package net.veltano.neo.dagr.crypto;

public interface Codec {

    public char[] encrypt(String input) throws Exception;

    public String decrypt(char[] input) throws Exception;
}
