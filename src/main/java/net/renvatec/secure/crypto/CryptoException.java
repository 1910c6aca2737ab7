/*
 * Checked exception that carries only a message, used to wrap crypto-library failures.
 */
package net.renvatec.secure.crypto;

public class CryptoException extends Exception {
	private static final long serialVersionUID = 1L;

	public CryptoException(String s) {
		super(s);
	}
}
