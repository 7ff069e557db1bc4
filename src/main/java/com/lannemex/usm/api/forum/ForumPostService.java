package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads a page of forum threads or questions with a GET of url, a path such as /forum-topic-page/id/1/page/2.
 */
public class ForumPostService extends USMService {
	public String url;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + url + "/", jsonHandler());
	}
}
