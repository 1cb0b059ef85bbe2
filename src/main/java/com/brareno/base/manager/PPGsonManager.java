/*
 * Holds one shared Gson built with fixed rules for every JSON conversion in this SDK. getInstance
 * builds it lazily under a class lock; the constructor stores the built Gson in the static field,
 * so any call to the public constructor replaces the shared instance. Field names become lower
 * case with underscores, nulls are written out, HTML is not escaped, and fields marked JsonExclude
 * are dropped. Dates travel as epoch milliseconds, and a JsonObjectWrapper accepts any JSON
 * element.
 */
package com.brareno.base.manager;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.brareno.base.util.PPLogger;
import com.brareno.core.internal.model.JsonObjectWrapper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson singleton manager <br>
 * 
 * 설정: <pre> GsonBuilder gson = new GsonBuilder()
 * 				.serializeNulls()
 * 				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
 * 				.disableHtmlEscaping()
 * 				.disableInnerClassSerialization()
 * 				.setExclusionStrategies(new JsonExclusionStrategy(null))
 * 				;</pre>
 */
public final class PPGsonManager {

	/**
	 * volatile so that a thread reading outside the lock sees a fully built Gson.
	 */
	private volatile static Gson gson;
	protected static PPLogger logger = PPLoggerManager.getLogger(PPGsonManager.class);

	public PPGsonManager() {
		GsonBuilder builder = new GsonBuilder()
				.serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
				.disableHtmlEscaping()
				.disableInnerClassSerialization()
				.setExclusionStrategies(new JsonExclusionStrategy(null));

		builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
			@Override public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				// Reads a plain number, so 1000 becomes a Date 1000 ms after the epoch; a
				// non-numeric value throws.
				return new Date(json.getAsJsonPrimitive().getAsLong());
			}
		});
		builder.registerTypeAdapter(Date.class, new JsonSerializer<Date>() {
			@Override public JsonElement serialize(Date date, Type typeOfSrc, JsonSerializationContext context) {
				// Writes the Date as its epoch milliseconds, the same form the deserializer above
				// reads.
				return new JsonPrimitive(date.getTime());
			}
		});
		builder.registerTypeAdapter(JsonObjectWrapper.class, new JsonDeserializer<JsonObjectWrapper>() {
			@Override public JsonObjectWrapper deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				JsonObjectWrapper wrapper = new JsonObjectWrapper();
				try {
					// Only a JSON object fits; an array or primitive throws here.
					wrapper.setJsonObject(json.getAsJsonObject());
				} catch (Throwable e) {
					// A non-object element yields a wrapper holding null instead of failing the
					// whole parse.
					wrapper.setJsonObject(null);
				}
				return wrapper;
			}
		});

		gson = builder.create();
	}

	/**
	 * @return shared {@link Gson} instance
	 */
	public static Gson getInstance() {
		// The first check avoids taking the lock once the instance exists; the second one inside
		// the lock stops two threads from both building it.
		if (gson == null) {
			logger.d("Gson will be created.");
			synchronized (PPGsonManager.class) {
				// The constructor fills the static field itself, so the new object is not kept.
				if (gson == null) new PPGsonManager();
			}
		}
		return gson;
	}

	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface JsonExclude {
	}

	/**
	 * Non-static inner class, so it can only be created from a PPGsonManager instance, as the
	 * constructor does.
	 */
	public class JsonExclusionStrategy implements ExclusionStrategy {
		private final Class<?> typeToSkip;

		public JsonExclusionStrategy(Class<?> typeToSkip) {
			this.typeToSkip = typeToSkip;
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			// Compares by identity, so only that exact class is skipped and not its subclasses.
			return (clazz == typeToSkip);
		}

		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getAnnotation(JsonExclude.class) != null;
		}
	}
}
