/*
 * Serializable reminder: a default flag and number, an id, text, delivery type, two date strings,
 * and a time split into ampm, an int hour and a string minute, plus an int edit.
 */
package com.lannemex.usm.model;

import java.io.Serializable;

/**
 * Model for the reminder
 */
public class Reminder implements Serializable{

    public boolean isDefault;
	public int defaultNumber;
	public int reminderId;
	public String reminderText;
	public String deliveryType;
	public String reminderDate;
	public String date;
	public String ampm;
	public int hour;
	public String minute;
	public int edit;
}
