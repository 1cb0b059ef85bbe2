package com.brareno.core;

/**
 * Answer of an SDK call to the game: a JSON string on success or on error.
 */
public interface PPCallback {
	void onSuccess(String json);

	void onError(String json);
}
