package com.lannemex.usm.api;

import com.loopj.android.http.PersistentCookieStore;

/**
 * Base for the API calls; subclasses override execute and report results to responder.
 */
public class USMService {
	
	protected JSONProvider responder = null;
	
	public USMService(){
		
	}
	
	public USMService(JSONProvider pProvider) {
		super();
		this.responder = pProvider;
	}
	
	public void onResultHandler(JSONProvider pProvider){
		this.responder = pProvider;
	}
		
	public void execute(PersistentCookieStore pCookieStore){
		
	}
	
}
