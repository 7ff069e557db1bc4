/*
 * Saves exercise progress for a module by POSTing form parameters to the exercise-save endpoint,
 * then hands the parsed JSON reply, or a failure message, to the inherited responder. The caller
 * sets the public fields, including the three parameter names, before calling execute. The
 * isDateSaving flag decides whether the exercise parameter carries the checkbox value or the
 * collected dates plus a total.
 */
package com.lannemex.usm.api.masteryexercise;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MasteryExerciseAddService extends USMService {

	public String moduleId;
	public String progress;
	public String allDates;
	public String total;
	/**
	 * The three *Param fields hold form key names, not values, so the caller chooses the keys that
	 * the values are posted under.
	 */
	public String progressParam;
	public String exerciseParam;
	public String totalParam;
	public String valueOfCheckbox;
	public boolean isDateSaving;

	@Override
	public void execute(PersistentCookieStore cookieStore) {
		
		RequestParams params = new RequestParams();
		params.put(progressParam, progress);
		if (moduleId != null) {
			params.put("mid", moduleId);
		}
		
		// When false, only valueOfCheckbox is sent under exerciseParam. When true, allDates is
		// sent there instead, and total is added under totalParam.
		if (isDateSaving == false) {
			params.put(exerciseParam, valueOfCheckbox);
		} else {
			params.put(exerciseParam, allDates);
			params.put(totalParam, total);
		}
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(cookieStore);
		client.post(baseUrl("https://www.members-portal.example/app-2") + "/exercise-save/", params, new AsyncHttpResponseHandler() {
		    @Override
			public void onStart () {

		    }

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		    	Log.e("exercise save: ", new String(responseBody));
		        try {
					JSONObject json = new JSONObject(new String(responseBody));
					if (responder != null) {
						responder.onReceiveJSONData(json);
					}
				} catch (JSONException e) {
					if (responder != null) {
						responder.onFailJSONData("Your json object has exception " + e.toString());
					}
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		    	if (responder != null) {
			    	responder.onFailJSONData("Your request failed with error: ");
			    }
		    }
		});
	}

}
