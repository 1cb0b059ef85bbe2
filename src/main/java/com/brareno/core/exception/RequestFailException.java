package com.brareno.core.exception;

import com.brareno.base.exception.PPException;

/**
 * The platform server answered a call with an error status; {@link #resultCode} is the server's
 * error code, or the HTTP status when it gave none.
 */
public class RequestFailException extends PPException {
	private static final long serialVersionUID = 1L;

	public final String resultCode;

	public RequestFailException(String resultCode, String message) {
		super(message);
		this.resultCode = resultCode;
	}
}
