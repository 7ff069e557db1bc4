/*
 * Copies the eight public fields into form parameters and POSTs them to the forum-post path on a
 * new client carrying the given cookie store; the inherited jsonHandler() takes the reply.
 */
package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Posts a new thread (top "1") or a reply (top "0") with a POST; fields left null are not sent.
 */
public class ForumPostSendService extends USMService {
	public String ftid;
	public String top;
	public String thread_pid;
	public String post_title;
	public String post;
	public String mid;
	public String quote;
	public String reply;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("ftid", ftid);
		// top is a String, so it goes out exactly as the caller set it, "1" or "0", with no
		// conversion here.
		params.put("top", top);
		params.put("thread_pid", thread_pid);
		params.put("post_title", post_title);
		params.put("post", post);
		params.put("mid", mid);
		params.put("quote", quote);
		params.put("reply", reply);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/forum-post/", params, jsonHandler());
	}
}
