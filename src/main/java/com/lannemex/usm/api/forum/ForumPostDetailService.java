package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;

/**
 * Loads the posts of one thread with a GET keyed by postId in the path.
 */
public class ForumPostDetailService extends USMService {
	public String postId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.get(baseUrl("https://www.app-backend.example/app-2") + "/forum-thread/id/" + postId, jsonHandler());
	}
}
