package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the member's profile and the option lists of the profile form with a GET.
 */
public class ProfileService extends USMService {
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.coaching-app.example/app-2") + "/profile/", jsonHandler());
	}
}
