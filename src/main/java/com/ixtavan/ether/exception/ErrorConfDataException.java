/*
 * Unchecked exception raised when local configuration files cannot be read or decoded during a
 * cache refresh; constructors pass message and cause straight to RuntimeException.
 */
package com.ixtavan.ether.exception;

public class ErrorConfDataException extends RuntimeException {

	private static final long serialVersionUID = -4340670191144993572L;
	

	public ErrorConfDataException() {
		super();
	}

	public ErrorConfDataException(String message, Throwable cause) {
		super(message, cause);
	}

	public ErrorConfDataException(String message) {
		super(message);
	}

	public ErrorConfDataException(Throwable cause) {
		super(cause);
	}
	

}
