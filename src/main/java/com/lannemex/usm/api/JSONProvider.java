package com.lannemex.usm.api;

import org.json.JSONObject;

/**
 * Receives the result of a USMService call: the parsed JSON object, or a failure message.
 */
public interface JSONProvider {
	void onReceiveJSONData(JSONObject jsonObject);

	void onFailJSONData(String error);
}
