/*
 * Static helpers with no shared state: email and URL checks, time comparisons, opening a camera, a
 * connectivity check, a toast, and ACTION_VIEW intents that hand a link, an MP4 video or an image
 * to another app. The video and image openers validate the URL first and log and return if it
 * fails. openBrowser only skips an empty link.
 */
package com.lannemex.usm.helper;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.util.Calendar;

public class Helper {
	
	/**
	 * A null email throws, since the matcher is built from it.
	 */
	public static boolean isValidEmail(String email){
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
	
	public static boolean isValidURL(String url) {
		return URLUtil.isValidUrl(url);
	}
	
	/**
	 * True when givenTime is at or before currentTime, so equal times count. For example, 5 and 5
	 * give true, and current 4 with given 5 gives false.
	 */
	public static boolean isCurrentTimeIsGreaterThanGivenTime(
			long currentTime, long givenTime) {
		return (givenTime <= currentTime);
	}

	public static boolean isCurrentTimeIsGreaterThanGivenTime(Calendar current,
			Calendar given) {
		boolean isPossible = false;
		// A null for either Calendar gives false rather than throwing.
		if (current == null || given == null)
			return isPossible;

		final long currentTime, givenTime;
		currentTime = current.getTimeInMillis();
		givenTime = given.getTimeInMillis();

		if (givenTime <= currentTime)
			isPossible = true;

		return isPossible;
	}

	public static Camera getCameraInstance() {
		// Find the total number of cameras available
		int mNumberOfCameras = Camera.getNumberOfCameras();

		// Return the first camera that can be opened
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		// Cameras are tried in index order. The first back- or front-facing camera that opens is
		// returned, and one that fails to open is skipped. Null means none opened.
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				try {
					return Camera.open(i);
				} catch (RuntimeException e) {
				}
			}
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				try {
					return Camera.open(i);
				} catch (RuntimeException e) {
				}
			}
		}
		return null;
	}

	/**
	 * Checks Wi-Fi, then mobile data, then the active network. The first one that is connected
	 * gives true.
	 */
	public static boolean hasConnection(final Context c) {
		ConnectivityManager mConnectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifiNetwork = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork != null && wifiNetwork.isConnected()) {
			return true;
		}

		NetworkInfo mobileNetwork = mConnectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileNetwork != null && mobileNetwork.isConnected()) {
			return true;
		}

		NetworkInfo activeNetwork = mConnectivityManager
				.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}

	public static void showToast(String msg, Context context) {
		// Only a NullPointerException is caught and printed; any other exception propagates to the
		// caller.
		try {
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
			toast.show();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public static void openBrowser(Context context, String link) {
		// A null link throws here. A non-empty link is parsed as it is, without the URL check the
		// other openers apply.
		if(link.equals(""))
			return;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(link));
		context.startActivity(intent);
	}
	
	public static void playMP4Video(String url, Context context) {
		if(!Helper.isValidURL(url)){
			Log.e("Helper: ", "Invalid URL");
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/mp4");
		// FLAG_ACTIVITY_NEW_TASK lets these intents start from a context that is not an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void openImage(String url, Context context) {
		if(!Helper.isValidURL(url)){
			Log.e("Helper: ", "Invalid URL");
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "image/*");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

}
