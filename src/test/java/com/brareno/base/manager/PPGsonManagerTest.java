package com.brareno.base.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brareno.core.internal.model.JsonObjectWrapper;
import com.brareno.push.model.PushSaveData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PPGsonManagerTest {
	/**
	 * The field names are camelCase, and the manager's naming maps them to updated_at and
	 * extra_info.
	 */
	static class Stamped {
		Date updatedAt;
		JsonObjectWrapper extraInfo;
	}

	@Test
	public void savedPushesRoundTripWithUnderscoredNames() {
		Gson gson = PPGsonManager.getInstance();
		String json = gson.toJson(Collections.singletonMap(7, new PushSaveData(7, 1234L, "{\"title\":\"Hi\"}")));
		// Integer map keys are written as JSON strings, and json_message stays an escaped string
		// rather than a nested object.
		assertEquals("{\"7\":{\"push_id\":7,\"alive_time\":1234,\"json_message\":\"{\\\"title\\\":\\\"Hi\\\"}\"}}", json);

		Map<Integer, PushSaveData> back = gson.fromJson(json, new TypeToken<Map<Integer, PushSaveData>>() {}.getType());
		assertEquals(1234L, back.get(7).getAliveTime());
	}

	@Test
	public void datesAreEpochMillisAndWrapperKeepsOnlyObjects() {
		Gson gson = PPGsonManager.getInstance();
		Stamped stamped = gson.fromJson("{\"updated_at\":1500000000000,\"extra_info\":{\"a\":1}}", Stamped.class);
		assertEquals(new Date(1500000000000L), stamped.updatedAt);
		assertEquals(1, stamped.extraInfo.getJsonObject().get("a").getAsInt());
		// The date is written back as epoch millis, and the wrapper writes its own json_object
		// field.
		assertEquals("{\"updated_at\":1500000000000,\"extra_info\":{\"json_object\":{\"a\":1}}}", gson.toJson(stamped));

		// A non-object extra_info gives a wrapper holding null instead of failing the parse.
		assertNull(gson.fromJson("{\"extra_info\":\"text\"}", Stamped.class).extraInfo.getJsonObject());
	}
}
