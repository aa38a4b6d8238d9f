package com.lorvedex.metricscollector.utils;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonUtils {

	/** The numbers of a JSON array such as "[1800000.0,2100000.0]", as whole numbers. */
	public static long[] convertJsonArray(String json) throws JSONException {
		JSONArray array = new JSONArray(json);
		long[] values = new long[array.length()];
		for (int i = 0; i < values.length; i++) {
			values[i] = array.getLong(i);
		}
		return values;
	}
}
