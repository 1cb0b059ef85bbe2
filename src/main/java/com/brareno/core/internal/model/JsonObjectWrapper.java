package com.brareno.core.internal.model;

import com.google.gson.JsonObject;

/**
 * Holds a JSON object field as it came from the server; null when the value was not an object.
 */
public class JsonObjectWrapper {
	private JsonObject jsonObject;

	public JsonObject getJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	}
}
