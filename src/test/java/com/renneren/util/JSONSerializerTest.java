/*
 * Each test runs JSONSerializer in one direction, or writes and re-parses with json-simple's
 * JSONValue, and compares the result with hand-built Java values. Holder supplies wrapper, array,
 * list and static fields, so reading can be checked against declared types and writing against
 * content that must be skipped or kept.
 */
package com.renneren.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renneren.entity.Entity;
import com.renneren.entity.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON conversion every message and stored entity goes through, on field kinds no entity has yet. */
@RunWith(RobolectricTestRunner.class)
public class JSONSerializerTest {

	/**
	 * Fields are package-private and have no accessors, so the serializer has to reach fields
	 * directly.
	 */
	public static class Holder {
		/**
		 * A static field of the class's own type; the writing test expects it to be left out of
		 * the JSON.
		 */
		public static Holder standard = new Holder();
		Integer count;
		Float ratio;
		int[] sizes;
		Integer[] counts;
		List<Object> values;
		List<Number> numbers;
	}

	@Test
	public void namedSubclassIsReadWhole() {
		Service service = new Service();
		service.setId(7);
		service.setOriginAddress("Calle 93A #13-48");
		// Asked for the base Entity, the serializer still returns a Service with its own field
		// filled, so the JSON must carry enough to pick the subclass.
		Entity read = JSONSerializer.toObject(service.toString(), Entity.class);
		assertEquals(7, read.getId());
		assertEquals("Calle 93A #13-48", ((Service) read).getOriginAddress());
	}

	@Test
	public void wrapperAndArrayFieldsTakeTheirTypes() {
		Holder holder = JSONSerializer.toObject("{\"count\":3,\"ratio\":1.5,\"sizes\":[1,2],\"counts\":[4,5]}", Holder.class);
		assertEquals(Integer.valueOf(3), holder.count);
		assertEquals(Float.valueOf(1.5f), holder.ratio);
		assertArrayEquals(new int[] {1, 2}, holder.sizes);
		assertArrayEquals(new Integer[] {4, 5}, holder.counts);
	}

	@Test
	public void listsKeepTheirPlainValues() {
		// With no declared element type, json-simple's values pass through as they are, so the
		// whole number 1 comes back as Long 1L.
		assertEquals(Arrays.asList("a", 1L), JSONSerializer.toObject("[\"a\",1]", ArrayList.class));
		Holder holder = JSONSerializer.toObject("{\"values\":[\"a\",70000],\"numbers\":[70000,1.5]}", Holder.class);
		assertEquals(Arrays.asList("a", 70000L), holder.values);
		// List<Number> gets no conversion either: 70000 stays Long and 1.5 stays Double, not
		// Float.
		assertEquals(Arrays.asList(70000L, 1.5), holder.numbers);
	}

	@Test
	public void writesPrimitiveArraysStaticsAndAnyMap() {
		assertEquals("[1,2]", JSONSerializer.toJSONString(new int[] {1, 2}));
		Holder holder = new Holder();
		holder.count = 3;
		JSONObject json = JSONSerializer.toJSONObject(holder);
		// The written value keeps the field's Integer type rather than becoming a Long.
		assertEquals(3, json.get("count"));
		assertFalse(json.containsKey("standard"));

		Map<String, Object> map = new HashMap<>();
		map.put("b", 1L);
		// Any Map implementation is written as a JSON object, including an unmodifiable wrapper.
		assertEquals(map, JSONValue.parse(JSONSerializer.toJSONString(Collections.unmodifiableMap(map))));
		// A null value must survive both writing and reading as a present key with null, not a
		// dropped key.
		map.put("a", null);
		assertEquals(map, JSONValue.parse(JSONSerializer.toJSONString(map)));
		assertEquals(map, JSONSerializer.toObject("{\"a\":null,\"b\":1}", HashMap.class));
	}
}
