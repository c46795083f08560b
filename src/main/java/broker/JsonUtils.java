/*
 * Static helpers that load a JSON object from a file and read typed values out of a JSONObject
 * without throwing. Each opt method returns the value when the key exists; a missing key gives a
 * fixed default (false, 0, an empty string, an empty array, or null for objects and dates), and a
 * wrong-typed value prints its stack trace and gives the same default. Date values are parsed with
 * one shared year-month-day pattern.
 */
package broker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Shared by optDate and optDateArray; parsing uses the JVM default time zone, so each date
     * maps to local midnight.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
	    "yyyy-MM-dd");

    /**
     * The name is appended to the working directory with no separator added, so it must begin with
     * one: "/conf/app.json" run from /srv reads /srv/conf/app.json. Returns null if the file can't
     * be read or doesn't hold a JSON object.
     */
    public static JSONObject readJsonFile(String fileName) {
	JSONObject resultObj = null;
	String currentDirectory = System.getProperty("user.dir");
	File f = new File(currentDirectory + fileName);
	StringBuffer fileData = new StringBuffer();
	Reader reader = null;
	try {
	    reader = new InputStreamReader(new FileInputStream(f), "UTF-8");
	    BufferedReader in = new BufferedReader(reader);
	    String line = null;
	    while ((line = in.readLine()) != null) {
		// Lines are rejoined with the platform separator, which JSON treats as whitespace, so
		// parsing is unaffected.
		fileData.append(line).append(
			System.getProperty("line.separator"));
	    }
	    resultObj = new JSONObject(fileData.toString());
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    try {
		if (reader != null)
		    reader.close();
	    } catch (Exception e) {
	    }
	}

	return resultObj;
    }

    /**
     * jsonObject must not be null: only JSONException is caught, so a null object throws out of
     * every opt method.
     */
    public static boolean optBoolean(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getBoolean(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return false;
    }

    /**
     * Elements are read as integers and only 1 becomes true: [1, 0, 2] gives {true, false, false}.
     * A non-numeric element makes the whole call return an empty array, not a partial one.
     */
    public static boolean[] optBooleanArray(JSONObject jsonObject,
	    String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		JSONArray array = jsonObject.getJSONArray(paramName);
		boolean[] result = new boolean[array.length()];
		for (int i = 0; i < array.length(); i++) {
		    int value = array.getInt(i);
		    result[i] = value == 1;
		}
		return result;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return new boolean[0];
    }

    public static int optInt(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getInt(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return 0;
    }

    public static int[] optIntArray(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		JSONArray array = jsonObject.getJSONArray(paramName);
		int[] result = new int[array.length()];
		for (int i = 0; i < array.length(); i++) {
		    result[i] = array.getInt(i);
		}
		return result;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return new int[0];
    }

    public static long optLong(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getLong(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return 0;
    }

    public static long[] optLongArray(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		JSONArray array = jsonObject.getJSONArray(paramName);
		long[] result = new long[array.length()];
		for (int i = 0; i < array.length(); i++) {
		    result[i] = array.getLong(i);
		}
		return result;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return new long[0];
    }

    /**
     * Rows keep their own lengths, so [[1, 2], [3]] gives the jagged {{1, 2}, {3}}; the
     * zero-length inner arrays from the allocation are replaced row by row.
     */
    public static int[][] optIntMatrix(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		JSONArray matrix = jsonObject.getJSONArray(paramName);
		int[][] result = new int[matrix.length()][0];
		for (int i = 0; i < matrix.length(); i++) {
		    JSONArray array = matrix.getJSONArray(i);
		    int[] row = new int[array.length()];
		    for (int j = 0; j < array.length(); j++) {
			row[j] = array.getInt(j);
		    }
		    result[i] = row;
		}
		return result;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return new int[0][0];
    }

    public static String optString(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getString(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return "";
    }

    public static String[] optStringArray(JSONObject jsonObject,
	    String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		JSONArray array = jsonObject.getJSONArray(paramName);
		String[] result = new String[array.length()];
		for (int i = 0; i < array.length(); i++) {
		    result[i] = array.getString(i);
		}
		return result;
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return new String[0];
    }

    public static JSONObject optJSONObject(JSONObject jsonObject,
	    String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getJSONObject(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Milliseconds since the epoch at the start of the parsed day, or 0 when the key is missing or
     * the text doesn't parse.
     */
    public static long optTimestamp(JSONObject jsonObject, String paramName) {
	Date date = optDate(jsonObject, paramName);
	if (date == null) {
	    return 0;
	} else {
	    return date.getTime();
	}
    }

    public static Date optDate(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		String dateStr = jsonObject.getString(paramName);
		return DATE_FORMAT.parse(dateStr);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	} catch (ParseException e) {
	    e.printStackTrace();
	}
	return null;
    }

    /**
     * Unlike the other array readers, a missing key or any unparsable element yields null rather
     * than an empty array.
     */
    public static Date[] optDateArray(JSONObject jsonObject, String paramName) {
	try {
	    if (!jsonObject.has(paramName)) {
		return null;
	    }
	    JSONArray jsonArray = jsonObject.getJSONArray(paramName);
	    int dataSize = jsonArray.length();
	    Date[] res = new Date[dataSize];
	    for (int i = 0; i < dataSize; i++) {
		res[i] = DATE_FORMAT.parse(jsonArray.getString(i));
	    }
	    return res;
	} catch (JSONException e) {
	    e.printStackTrace();
	    return null;
	} catch (ParseException e) {
	    e.printStackTrace();
	    return null;
	}
    }

    public static double optDouble(JSONObject jsonObject, String paramName) {
	try {
	    if (jsonObject.has(paramName)) {
		return jsonObject.getDouble(paramName);
	    }
	} catch (JSONException e) {
	    e.printStackTrace();
	}
	return 0;
    }
}
