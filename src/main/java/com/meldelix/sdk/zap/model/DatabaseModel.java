/*
 * Base class that AdEvent extends, exposing one shared empty JSON object and one empty array as
 * constants.
 */
package com.meldelix.sdk.zap.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseModel {
	public static final JSONObject _emptyJsonObject = new JSONObject();
	public static final JSONArray _emptyJsonArray = new JSONArray();

	@SuppressWarnings("unused")
	private static final String LOG_TAG = DatabaseModel.class.getSimpleName();
}
