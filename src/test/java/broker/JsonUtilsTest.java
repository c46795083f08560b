/*
 * Checks JsonUtils: reading a JSON file, each typed getter on a value of its own type, and the
 * fallback each getter gives when its key is missing or holds the wrong type. The fallbacks are
 * zero, false, an empty string or an empty array, except optJSONObject and optDateArray, which
 * give null. Both fallback cases must give the same result.
 */
package broker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class JsonUtilsTest {
	/**
	 * Every key the getters are tried on; the wrong-type test puts a nested object under each.
	 */
	static final String[] keys = { "bool", "bools", "int", "ints", "long", "longs", "matrix", "string", "strings",
			"object", "date", "dates", "double" };

	@Test
	void readsFileAndTypedValues() throws Exception {
		Path file = Path.of("target", "jsonutils.json");
		Files.writeString(file, "{\"bool\": true, \"bools\": [1, 0, 2], \"int\": 7, \"ints\": [1, 2],"
				+ " \"long\": 8000000000, \"longs\": [8000000000], \"matrix\": [[1, 2], [3]], \"string\": \"s\","
				+ " \"strings\": [\"a\"], \"object\": {\"k\": 1}, \"date\": \"2026-01-31\","
				+ " \"dates\": [\"2026-01-31\"], \"double\": 1.5}");
		// The file is written under target in the working directory but read back with a leading
		// slash.
		JSONObject o = JsonUtils.readJsonFile("/target/jsonutils.json");
		// Expected milliseconds for the date, parsed in the default time zone, which optTimestamp
		// and optDateArray must both match.
		long day = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-31").getTime();

		assertEquals(true, JsonUtils.optBoolean(o, "bool"));
		// In a boolean array the number 1 reads as true, while 0 and 2 both read as false.
		assertArrayEquals(new boolean[] { true, false, false }, JsonUtils.optBooleanArray(o, "bools"));
		assertEquals(7, JsonUtils.optInt(o, "int"));
		assertArrayEquals(new int[] { 1, 2 }, JsonUtils.optIntArray(o, "ints"));
		// 8000000000 is above the int range, so the long getters must keep the whole value.
		assertEquals(8000000000L, JsonUtils.optLong(o, "long"));
		assertArrayEquals(new long[] { 8000000000L }, JsonUtils.optLongArray(o, "longs"));
		assertArrayEquals(new int[][] { { 1, 2 }, { 3 } }, JsonUtils.optIntMatrix(o, "matrix"));
		assertEquals("s", JsonUtils.optString(o, "string"));
		assertArrayEquals(new String[] { "a" }, JsonUtils.optStringArray(o, "strings"));
		assertEquals(1, JsonUtils.optJSONObject(o, "object").getInt("k"));
		assertEquals(day, JsonUtils.optTimestamp(o, "date"));
		assertEquals(day, JsonUtils.optDateArray(o, "dates")[0].getTime());
		assertEquals(1.5, JsonUtils.optDouble(o, "double"));
	}

	@Test
	void fallbacksOnMissingKeyAndWrongType() {
		JSONObject missing = new JSONObject();
		JSONObject wrong = new JSONObject();
		for (String key : keys)
			wrong.put(key, new JSONObject().put("x", "y"));
		// "object" alone gets a string, since a nested object is the right type for it.
		wrong.put("object", "not an object");
		for (JSONObject o : new JSONObject[] { missing, wrong }) {
			assertFalse(JsonUtils.optBoolean(o, "bool"));
			assertEquals(0, JsonUtils.optBooleanArray(o, "bools").length);
			assertEquals(0, JsonUtils.optInt(o, "int"));
			assertEquals(0, JsonUtils.optIntArray(o, "ints").length);
			assertEquals(0, JsonUtils.optLong(o, "long"));
			assertEquals(0, JsonUtils.optLongArray(o, "longs").length);
			assertEquals(0, JsonUtils.optIntMatrix(o, "matrix").length);
			assertEquals("", JsonUtils.optString(o, "string"));
			assertEquals(0, JsonUtils.optStringArray(o, "strings").length);
			assertNull(JsonUtils.optJSONObject(o, "object"));
			assertEquals(0, JsonUtils.optTimestamp(o, "date"));
			// Unlike the other array getters, optDateArray falls back to null, not to an empty
			// array.
			assertNull(JsonUtils.optDateArray(o, "dates"));
			assertEquals(0, JsonUtils.optDouble(o, "double"));
		}
	}
}
