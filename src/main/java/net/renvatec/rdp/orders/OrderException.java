/*
 * Checked exception created with or without a message.
 */
package net.renvatec.rdp.orders;

public class OrderException extends Exception {
	private static final long serialVersionUID = -4198898937740385398L;

	public OrderException() {
		super();
	}

	public OrderException(String s) {
		super(s);
	}
}
