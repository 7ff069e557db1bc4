package com.lannemex.usm;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.lannemex.usm.helper.Helper;
import com.lannemex.usm.helper.PersistenceManager;
import com.lannemex.usm.model.AppModelLocator;
import com.loopj.android.http.PersistentCookieStore;

import java.io.File;

/**
 * Base of the screens with an action bar: progress dialog, messages, downloads and the session's end.
 */
public class BaseBarActivity extends BaseActivity {

    public ProgressDialog pd;

    public void showMessage(String message) {
        Helper.showToast(message, this);
    }

    public void showAlertCancelable(String message) {
        new AlertDialog.Builder(this).setMessage(message).setCancelable(true).setPositiveButton("Ok", null).show();
    }

    /**
     * Ends the session on this device (the stay-logged-in flag and both cookie stores) and opens
     * the login screen on a cleared task.
     */
    public void logOut() {
        PersistenceManager.saveDataWithKeyFromSharePreference(getApplicationContext(), "0", "has_logged_in");
        new PersistentCookieStore(this).clear();
        AppModelLocator.getInstance().persistentCookieStore = null;
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("USM_COOKIES_8").apply();

        finish();
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * True when downloads may be written to the public folders: always from Android 10 on, where
     * DownloadManager needs no permission; before that, once storage access is granted (it is
     * asked for here when it is not).
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        return false;
    }

    /**
     * Creates the folder in the public Documents and Downloads folders, where the app's downloads go.
     */
    public boolean createDirIfNotExists(String path) {
        boolean made = true;
        for (String dir : new String[]{Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS}) {
            File folder = new File(Environment.getExternalStoragePublicDirectory(dir), path);
            made &= folder.exists() || folder.mkdirs();
        }
        return made;
    }
}
