/*
 * Serializable pair of a video URL and its thumbnail URL.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class ForumPostVideo implements Serializable{

    public String video_url;
    public String thumb_url;
}
