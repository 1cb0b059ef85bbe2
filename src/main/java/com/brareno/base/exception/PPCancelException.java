package com.brareno.base.exception;

/**
 * The task was cancelled before it finished.
 */
public class PPCancelException extends PPException {
	private static final long serialVersionUID = 1L;

	public PPCancelException() {
		super("cancelled");
	}
}
