/*
 * Stand-in for the app's backend server: small JSON helpers shared by the endpoint classes
 * (objects from key/value pairs, string arrays, and the paging answer the app reads).
 */
package sahuan.server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Json {

	/** {k1: v1, k2: v2, ...}; a null value leaves its key out. */
	public static JSONObject obj(Object... keysAndValues) {
		JSONObject jo = new JSONObject();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			put(jo, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return jo;
	}

	public static JSONObject put(JSONObject jo, String key, Object value) {
		try {
			jo.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key, e);
		}
		return jo;
	}

	/** A JSON array of the items as they are (strings, numbers, JSON values). */
	public static JSONArray arr(Collection<?> items) {
		JSONArray ja = new JSONArray();
		for (Object item : items) {
			ja.put(item);
		}
		return ja;
	}

	/** The items of a 1-based page of the given size; empty past the last page. */
	public static <T> List<T> slice(List<T> all, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		if (from >= all.size()) {
			return new ArrayList<T>();
		}
		return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
	}

	/** The paging answer: {"list": [...], "total": n, "totalPage": n}. */
	public static JSONObject page(JSONArray list, int total, int size) {
		return obj("list", list, "total", total, "totalPage", (total + size - 1) / size);
	}
}
