/*
 * Posts ftid, mid, question and fqid as form fields to the forum-new-question path on a new client
 * carrying the given cookie store; the inherited jsonHandler() takes the reply.
 */
package com.lannemex.usm.api.forum;

import com.lannemex.usm.api.USMService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

/**
 * Asks a new question, or edits one when fqid is set, with a POST.
 */
public class AskNatalieSendService extends USMService {
	public String ftid;
	public String mid;
	public String question;
	public String fqid;

	@Override
	public void execute(PersistentCookieStore pCookieStore) {
		RequestParams params = new RequestParams();
		params.put("ftid", ftid);
		params.put("mid", mid);
		params.put("question", question);
		// RequestParams skips a null value, so an unset fqid sends no fqid field at all.
		params.put("fqid", fqid);

		AsyncHttpClient client = new AsyncHttpClient();
		client.setCookieStore(pCookieStore);
		client.post(baseUrl("https://www.app-backend.example/app-2") + "/forum-new-question", params, jsonHandler());
	}
}
