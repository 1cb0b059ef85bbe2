package com.brareno.base.exception;

/**
 * Base of the SDK's checked exceptions.
 */
public class PPException extends Exception {
	private static final long serialVersionUID = 1L;

	public PPException(String message) {
		super(message);
	}

	public PPException(String message, Throwable cause) {
		super(message, cause);
	}
}
