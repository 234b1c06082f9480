/*
 * Declares a two-way conversion between String and char array; either direction may throw.
 */
package net.veltano.neo.geppaequo.crypto;

public interface Codec {
	char[] encrypt(String property) throws Exception;
	String decrypt(char[] property) throws Exception;
}
