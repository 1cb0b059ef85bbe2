package com.brareno.core.exception;

import com.brareno.base.exception.PPException;

/**
 * The platform server did not answer within the request timeout.
 */
public class TimeoutException extends PPException {
	private static final long serialVersionUID = 1L;

	public TimeoutException(Throwable cause) {
		super("request timeout", cause);
	}
}
