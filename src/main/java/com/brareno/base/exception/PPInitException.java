package com.brareno.base.exception;

/**
 * A setting the SDK needs (meta-data, string resource) is missing.
 */
public class PPInitException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PPInitException(String message) {
		super(message);
	}
}
