/*
 * Unchecked exception type whose four constructors hand the message and cause directly to
 * RuntimeException, with no extra fields or behaviour added.
 */
package com.ixtavan.ether.exception;

public class NonExistsKeyException  extends RuntimeException {

	private static final long serialVersionUID = -6364693989837425638L;

	public NonExistsKeyException() {
		super();
	}

	public NonExistsKeyException(String message, Throwable cause) {
		super(message, cause);
	}

	public NonExistsKeyException(String message) {
		super(message);
	}

	public NonExistsKeyException(Throwable cause) {
		super(cause);
	}

}
