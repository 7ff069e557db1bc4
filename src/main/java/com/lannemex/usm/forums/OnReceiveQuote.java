/*
 * Callbacks a forum post row uses to hand a quoted post (body and id) or the post's video list to
 * its host.
 */
package com.lannemex.usm.forums;

import com.lannemex.usm.model.ForumPostVideo;

import java.util.ArrayList;

public interface OnReceiveQuote {
    public void onReceiveQuoteMessage(String comment, String postId);
    public void onTapVideoButton(ArrayList<ForumPostVideo> videos);
}
