/*
 * Runs an AsyncTask on the shared thread pool where the platform supports it, so several tasks can
 * run at once, and falls back to plain execute otherwise.
 */
package com.lannemex.usm.helper;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class Util {

    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTask(
            T task) {
        // Passes a null params array, so doInBackground receives null rather than an empty array.
        executeAsyncTask(task, (P[]) null);
    }

    @SuppressLint("NewApi")
    public static <P, T extends AsyncTask<P, ?, ?>> void executeAsyncTask(
            T task, P... params) {
        // From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is chosen
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }
}
