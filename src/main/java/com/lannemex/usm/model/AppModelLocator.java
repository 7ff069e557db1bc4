/*
 * Holds one process-wide instance of session state: the user's name and id, an admin flag, the
 * active module, the cookie store passed to API calls, and the coaching date list that the two
 * lookups scan.
 */
package com.lannemex.usm.model;

import com.loopj.android.http.PersistentCookieStore;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Singleton class to keep track of the app global variable
 * for example userId, currently active module
 *
 */
public class AppModelLocator {

	public String userFirstName;
	public String userId;

    public String exerciseStartDate;
	
//	current active module
	public Module activeModule;
    public JSONObject gettingStarted;

    public boolean isAdmin;

//    data for coaching
    public ArrayList<CoachDate> coachingAvailableDates;

    public PersistentCookieStore persistentCookieStore;

	private static AppModelLocator _instance;
	
	private AppModelLocator()
	{
	}
	
	/**
	 * The instance is created lazily on the first call, and synchronized so that concurrent first
	 * calls cannot build two instances.
	 */
	public static synchronized AppModelLocator getInstance()
	{
		if (_instance == null)
		{
			_instance = new AppModelLocator();
		}
		return _instance;
	}

    /**
     * Returns true when any entry's date string equals the argument exactly; a null list gives
     * false.
     */
    public boolean isDateAvailable(String date){
        boolean result = false;

        if(coachingAvailableDates != null) {
            for (CoachDate coachDate : coachingAvailableDates) {
                if(coachDate.date.equals(date)){
                    result = true;
                    break;
                }
            }
            return result;
        }

        return result;
    }

    /**
     * Only the first entry with a matching date counts: with entries (d1, "0") then (d1, "1"),
     * asking for d1 yields false.
     */
    public boolean isDateScheduled(String date){

        boolean result = false;

        if(coachingAvailableDates != null) {
            for (CoachDate coachDate : coachingAvailableDates) {
                if(coachDate.date.equals(date)){
                    if(coachDate.is_scheduled.equals("1")){
                        result = true;
                    }
                    break;
                }
            }
        }
        return result;
    }
	
}
