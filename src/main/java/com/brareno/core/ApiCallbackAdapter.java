package com.brareno.core;

/**
 * {@link ApiCallback} that ignores both answers; override the ones needed.
 */
public class ApiCallbackAdapter<T> implements ApiCallback<T> {
	@Override
	public void onSuccess(T result) {
	}

	@Override
	public void onError(Throwable e) {
	}
}
