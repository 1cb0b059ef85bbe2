/*
 * Forwards each callback event to a wrapped adapter, if one was given, so that callbacks can be
 * chained. A subclass overrides the events it handles and can call super to pass them on. The
 * no-argument form ignores every event.
 */
package com.brareno.core;

import com.brareno.base.exception.PPException;

public class PPCallbackAdapter<T> {
	
	/**
	 * Next adapter in the chain; when null, every event stops here.
	 */
	protected PPCallbackAdapter<T> mCallback;
	
	public PPCallbackAdapter() {
		
	}
	
	public PPCallbackAdapter(PPCallbackAdapter<T> callback) {
		mCallback = callback;
	}
	
	public void onPrepare() {
		if (mCallback != null) {
			mCallback.onPrepare();
		}
	}
	
	public void onComplete() {
		if (mCallback != null) {
			mCallback.onComplete();
		}
	}
	
	public void onError(T result) {
		if (mCallback != null) {
			mCallback.onError(result);
		}
	}
	
	public void onSuccess(T result) {
		if (mCallback != null) {
			mCallback.onSuccess(result);
		}
	}
	
	public void onFail(PPException e) {
		if (mCallback != null) {
			mCallback.onFail(e);
		}
	}
	
}
