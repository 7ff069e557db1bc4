/*
 * Serializable page entry with a title string and an int tag.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Page implements Serializable{

	public String pageTitle;
	public int tag;
}
