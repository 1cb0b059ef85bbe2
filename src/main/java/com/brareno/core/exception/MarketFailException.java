package com.brareno.core.exception;

import com.brareno.base.exception.PPException;
import com.brareno.core.model.ErrorCode;

/**
 * A store purchase failed; {@link #resultCode} is the {@link ErrorCode}'s code.
 */
public class MarketFailException extends PPException {
	private static final long serialVersionUID = 1L;

	public final String resultCode;

	public MarketFailException(ErrorCode errorCode) {
		super(errorCode.name());
		resultCode = errorCode.code;
	}
}
