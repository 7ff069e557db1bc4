package com.lannemex.usm.api;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the API calls; subclasses override execute and report results to responder.
 */
public class USMService {
	
	protected JSONProvider responder = null;
	
	public USMService(){
		
	}
	
	public USMService(JSONProvider pProvider) {
		super();
		this.responder = pProvider;
	}
	
	public void onResultHandler(JSONProvider pProvider){
		this.responder = pProvider;
	}
		
	public void execute(PersistentCookieStore pCookieStore){
		
	}

	/**
	 * The backend's base URL: the system property usm.base_url where it is set, else the URL given.
	 */
	public static String baseUrl(String url){
		return System.getProperty("usm.base_url", url);
	}

	/**
	 * A response handler that hands a JSON object body to responder, and a body that is not one,
	 * or a failed request, to its onFailJSONData. Called from a thread without a looper (a
	 * background task), it answers on the client's own thread.
	 */
	protected AsyncHttpResponseHandler jsonHandler(){
		return new AsyncHttpResponseHandler(Looper.myLooper() == null) {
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
			public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
				if(responder!=null){
					responder.onFailJSONData("Your request failed with error: ");
				}
			}
		};
	}
	
}
