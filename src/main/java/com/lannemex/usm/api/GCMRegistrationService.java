/*
 * POSTs registrationId as the single form field token, a name unlike the member's, on a new client
 * carrying the given cookie store; the inherited jsonHandler() takes the reply.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Sends the device's push token to the backend with a POST.
 */
public class GCMRegistrationService extends USMService {
	public String registrationId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("token", registrationId);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/token-android/", params, jsonHandler());
	}
}
