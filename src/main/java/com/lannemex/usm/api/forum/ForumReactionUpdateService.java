/*
 * POSTs postId and reactionId as form fields to the update-reaction path on a new client carrying
 * the given cookie store; the same request serves adding and taking back, as nothing here marks
 * which, and jsonHandler() takes the reply.
 */
package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Adds or takes back the member's reaction to a post with a POST.
 */
public class ForumReactionUpdateService extends USMService {
	public String postId;
	public String reactionId;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("postId", postId);
		params.put("reactionId", reactionId);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/update-reaction/", params, jsonHandler());
	}
}
