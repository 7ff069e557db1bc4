/*
 * Sends a parameterless GET to the forum path on a new client carrying the given cookie store; the
 * inherited jsonHandler() takes the reply.
 */
package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the forum topics with a GET.
 */
public class ForumService extends USMService {
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/forum/", jsonHandler());
	}
}
