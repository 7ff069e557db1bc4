package com.lannemex.usm.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads one congrats page with a GET keyed by congratsId in the path.
 */
public class CongratsService extends USMService {
	public int congratsId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/congrats/id/" + congratsId, jsonHandler());
	}
}
