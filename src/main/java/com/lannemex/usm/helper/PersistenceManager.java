/*
 * Keeps small values in app-private storage. String values go into one SharedPreferences file,
 * where the general and country methods behave identically, and the unread-notification count
 * lives in a second preferences file. Every write uses commit, so it finishes before returning and
 * reports success. The same name also backs a plain internal file, which the two storage methods
 * write and check.
 */
package com.lannemex.usm.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/*** stores data inside app in order to access them from other app screen
 */
public class PersistenceManager {

	public static final String EMAIL_KEY = "has_email";
	public static final String PASS_KEY = "has_pass";
	public static final String PROFILE_COUNTRY = "profile_country";
	public static final String REMINDER_SMS_ALERT = "reminder_sms_alert";

	/**
	 * Used both as a raw file name and as a SharedPreferences name. The two live in different
	 * directories, so one does not overwrite the other.
	 */
	private static final String FILE_NAME_FOR_EMAIL_AUTH = "mind_movies_usm_email_address";
	private static final String FILE_NAME_FOR_NOTIFICATION = "mind_movies_usm_notification";

	/**
	 * MODE_PRIVATE replaces any earlier content, and the bytes use the platform default charset.
	 * Any IOException gives false.
	 */
	public static boolean writeDataToInternalStorage(Context context, String data) {
		try (FileOutputStream fStream = context.openFileOutput(
					FILE_NAME_FOR_EMAIL_AUTH, Context.MODE_PRIVATE)) {
			byte[] buffer = data.getBytes();
			fStream.write(buffer);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The result only says whether the file could be opened and read to the end, and the collected
	 * text stays local. A missing file throws FileNotFoundException, an IOException, so the result
	 * is false.
	 */
	public static boolean readDataFromInternalStorage(Context context) {

		try {
			FileInputStream fStream = context.openFileInput(
					FILE_NAME_FOR_EMAIL_AUTH);
			byte[] buffer = new byte[1024];
			StringBuffer data = new StringBuffer("");

			while ((fStream.read(buffer)) != -1) {
				data.append(new String(buffer));
			}

			fStream.close();

			return true;

		} catch (IOException e) {
			return false;
		}
	}

	// save data inside shared preference
	public static boolean saveDataWithKeyFromSharePreference(Context cx,
			String data, String key) {
		SharedPreferences preferences = cx.getSharedPreferences(
				FILE_NAME_FOR_EMAIL_AUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, data);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	// read data from shared preference
	public static String getDataByKeyFromSharePreference(Context cx, String key) {
		SharedPreferences preferences = cx.getSharedPreferences(
				FILE_NAME_FOR_EMAIL_AUTH, Context.MODE_PRIVATE);

		String data;
		// A missing key gives an empty string, not null.
		data = preferences.getString(key, "");
		return data;
	}
	
	// save country name key from share preference
	public static boolean saveCountryNameKeyFromSharePreference(Context cx,
			String data, String key) {
		SharedPreferences preferences = cx.getSharedPreferences(
				FILE_NAME_FOR_EMAIL_AUTH, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, data);
		return editor.commit();
	}

	// get country name by key from share preference
	public static String getCountryNameByKeyFromSharePreference(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME_FOR_EMAIL_AUTH, Context.MODE_PRIVATE);

		String data;
		data = preferences.getString(key, "");
		return data;
	}

	public static boolean setNumberOfUnreadNotification(Context context,
			int number) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME_FOR_NOTIFICATION, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored under not_number in the separate notification file.
		editor.putInt("not_number", number);
		return editor.commit();
	}

	public static int getNumberOfUnreadNotification(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(
				FILE_NAME_FOR_NOTIFICATION, Context.MODE_PRIVATE);
		// Gives 0 when no count has been stored.
		return preferences.getInt("not_number", 0);
	}
}
