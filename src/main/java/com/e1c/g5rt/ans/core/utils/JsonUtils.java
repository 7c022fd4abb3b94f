/*
 * Converts between Java objects, JSON text and plain maps and lists. Jackson handles typed
 * binding: fromStream and fromString read through one shared mapper that accepts a single value
 * where an array is expected, and toJson and toJsonLenient each build a fresh mapper per call.
 * convert chains toJson and fromString to copy a value into another type. org.json handles untyped
 * trees: parseJson and parseJsonObject turn JSON into nested HashMap and ArrayList values with
 * null for JSON null, and toJsonObject and toJsonArray build org.json values back from maps and
 * lists.
 */
package com.e1c.g5rt.ans.core.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonUtils
{
	private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

	public static <T> T fromStream(final InputStream stream, final Class<T> cls)
	{
		try
		{
			// MAPPER is declared further down, but static fields are initialized when the class
			// loads, before any of these methods can run.
			return MAPPER.readValue(stream, cls);
		}
		catch (IOException e)
		{
			// Parse and mapping errors from Jackson are IOException subclasses, so they are
			// rethrown here unchecked.
			throw new RuntimeException(e);
		}
	}

	public static <T> T fromString(final String raw, Class<T> cls)
	{
		// The string is encoded as UTF-8, which is one of the encodings Jackson detects on its own
		// from a byte stream.
		byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
		return fromStream(new ByteArrayInputStream(bytes), cls);
	}

	/**
	 * With ACCEPT_SINGLE_VALUE_AS_ARRAY, reading "x" into a String[] gives a one-element array
	 * instead of failing.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);

	public static <T> String toJsonLenient(final T model) {
		try {
			final ObjectMapper mapper = new ObjectMapper();

			// Disable errors on empty beans.
			mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

			// With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties is written
			// as {} instead of throwing.
			return mapper.writeValueAsString(model);
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static <T> String toJson(T model)
	{
		try
		{
			ObjectMapper mapper = new ObjectMapper();
			// This uses a default mapper, so unlike toJsonLenient an empty bean throws. The error
			// is logged and then rethrown.
			return mapper.writeValueAsString(model);
		}
		catch (JsonProcessingException e)
		{
			logger.error("Error while processing json", e);
			throw new RuntimeException(e);
		}
	}

	public static Map<String, Object> parseJsonObject(final InputStream input)
	{
		final JSONTokener tokener = new JSONTokener(new InputStreamReader(input, StandardCharsets.UTF_8));
		// The cast throws ClassCastException when the top-level value is an array or a scalar;
		// parseJson accepts arrays.
		final JSONObject obj = (JSONObject) tokener.nextValue();
		return toMap(obj);
	}

	public static Object parseJson(final InputStream input)
	{
		final JSONTokener tokener = new JSONTokener(new InputStreamReader(input, StandardCharsets.UTF_8));
		final Object obj = tokener.nextValue();

		if (obj instanceof JSONObject) {
			return toMap((JSONObject) obj);
		}
		else if (obj instanceof JSONArray) {
			return toList((JSONArray) obj);
		}
		else {
			// Top-level scalars such as 42 or "text" land here, and so does a JSON null, because
			// its sentinel is neither a JSONObject nor a JSONArray.
			throw new RuntimeException(
					String.format("Unknown obj type in parseJSONObj %s", obj.getClass().toString()));
		}
	}

	public static JSONObject toJsonObject(Map<String, Object> map)
	{
		JSONObject obj = new JSONObject();

		// Only String, Map, List and Integer values are copied. Any other value, such as a Long,
		// Double, Boolean or null, is skipped, so its key is absent from the result.
		for (String key : map.keySet())
		{
			Object item = map.get(key);
			if (item instanceof String)
			{
				obj.put(key, (String) item);
			}
			else if (item instanceof Map)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> subMap = (Map<String, Object>) item;
				// Nested maps recurse, so a tree from toMap converts back as long as its leaves
				// are strings or Integers.
				obj.put(key, toJsonObject(subMap));
			}
			else if (item instanceof List)
			{
				@SuppressWarnings("unchecked")
				List<Object> subList = (List<Object>) item;
				obj.put(key, toJsonArray(subList));
			}
			else if (item instanceof Integer)
			{
				obj.put(key, (int) item);
			}
		}

		return obj;
	}

	public static JSONArray toJsonArray(List<?> list)
	{
		JSONArray arr = new JSONArray();
		for (Object obj : list)
		{
			// Only String and Map elements are kept. Numbers, nested lists and nulls are skipped,
			// so List.of("a", 1) gives ["a"].
			if (obj instanceof String)
			{
				arr.put(obj);
			}
			else if (obj instanceof Map)
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> map = (Map<String, Object>) obj;
				arr.put(toJsonObject(map));
			}
		}

		return arr;
	}

	public static <TSource, TTarget> TTarget convert(final TSource source, final Class<TTarget> cls)
	{
		// The value round-trips through JSON text, so only properties Jackson can both write and
		// read survive. Passing Map.class turns a bean into a map.
		final String json = toJson(source);
		return fromString(json, cls);
	}

    private static List<Object> toList(final JSONArray jsonArray) {
    	List<Object> list = new ArrayList<>();
        for (Object obj : jsonArray) {
            if (obj instanceof JSONObject) {
                list.add(toMap((JSONObject) obj));
            }
            else if (obj instanceof JSONArray) {
            	list.add(toList((JSONArray) obj));
            }
            else if (obj == JSONObject.NULL)
            {
            	// JSON null arrives as the JSONObject.NULL sentinel and is mapped to Java null, so
            	// callers never see org.json types.
            	list.add(null);
            }
            else {
                // Strings, numbers and booleans pass through as the boxed values org.json
                // produced.
                list.add(obj);
            }
        }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject jsonObject) {
    	// HashMap does not keep the key order of the JSON text.
    	Map<String, Object> map = new HashMap<>();
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                map.put(key, toMap((JSONObject) value));
            }
            else if (value instanceof JSONArray) {
            	map.put(key, toList((JSONArray) value));
            }
            else if (value == JSONObject.NULL)
            {
            	// HashMap accepts null values, so a key holding JSON null stays present, with null
            	// as its value.
            	map.put(key, null);
            }
            else {
                map.put(key, value);
            }
        }
        return map;
    }
}
