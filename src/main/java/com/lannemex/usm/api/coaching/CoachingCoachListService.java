/*
 * Fetches data for one date with a GET to /call-me/date/ followed by date, sending the session
 * cookies. After the call returns, it delivers the parsed JSON object or a failure message to
 * responder.
 */
package com.lannemex.usm.api.coaching;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.lannemex.usm.api.USMService;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class CoachingCoachListService extends USMService{
	
	public String date;
	
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		// The date string goes into the path as given, without encoding, so its format must be one
		// the server accepts as a path segment; a null date becomes the text null.
		String urlParam = "/call-me/date/" + this.date;
		String url = baseUrl("https://www.coaching-app.example/app-2") + urlParam;
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] response) {
				try {
					JSONObject json = new JSONObject(new String(response));
					if(responder!=null){
						responder.onReceiveJSONData(json);
					}
				} catch (JSONException e) {
					if(responder!=null){
						responder.onFailJSONData("Your json object has exception " + e.toString());
					}
				}
			}
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
					Throwable e) {
				if(responder!=null){
					responder.onFailJSONData("Your request failed with error: ");
				}
			}
		});
		
	}
}
