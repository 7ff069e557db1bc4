/*
 * Serializable module description: number, name, type, media and document links, a placeholder
 * image, an id, three boolean kinds and a congratsId. AudioActivity passes the active one to
 * MainActivity as an extra.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

/**
 * Model for the module
 *
 */
public class Module implements Serializable{
	public String moduleNumber;
	public String name;
	public String type;
	public String videoURL;
	public String audioURL;
    public String eBook;
    public String moduleId;
    public String workSheet;
    public String videoPlaceHolderImage;
    public boolean isGettingStarted;
    public boolean isLevel;
    public boolean isCongrats;
    public int congratsId;

}
