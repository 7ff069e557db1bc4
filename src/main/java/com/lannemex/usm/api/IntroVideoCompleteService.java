/*
 * Sends a GET with no parameters to the complete-intro path on a new client carrying the given
 * cookie store; the inherited jsonHandler() takes the reply.
 */
package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Marks the intro video as watched with a GET.
 */
public class IntroVideoCompleteService extends USMService {
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/complete-intro/", jsonHandler());
	}
}
