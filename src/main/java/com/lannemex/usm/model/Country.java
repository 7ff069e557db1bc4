/*
 * Serializable country entry with ISO code, name and calling code as strings.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

public class Country implements Serializable{
    public String iso;
    public String countryName;
    public String callingCode;
}
