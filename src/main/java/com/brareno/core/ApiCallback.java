package com.brareno.core;

/**
 * Answer of a platform-server call, given on the SDK handler's thread.
 */
public interface ApiCallback<T> {
	void onSuccess(T result);

	void onError(Throwable e);
}
