package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the areas of life goals of the accountability forum with a GET.
 */
public class AOLGSelectionService extends USMService {
	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/forum-topic/id/2", jsonHandler());
	}
}
