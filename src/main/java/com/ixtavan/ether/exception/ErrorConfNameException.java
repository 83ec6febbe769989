/*
 * Unchecked exception type whose four constructors pass the message and cause straight to
 * RuntimeException, adding no fields or behaviour of its own.
 */
package com.ixtavan.ether.exception;

public class ErrorConfNameException extends RuntimeException {

	private static final long serialVersionUID = -1676501192952658417L;

	public ErrorConfNameException() {
		super();
	}

	public ErrorConfNameException(String message, Throwable cause) {
		super(message, cause);
	}

	public ErrorConfNameException(String message) {
		super(message);
	}

	public ErrorConfNameException(Throwable cause) {
		super(cause);
	}

}
