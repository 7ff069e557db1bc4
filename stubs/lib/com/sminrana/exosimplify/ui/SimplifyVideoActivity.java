package com.sminrana.exosimplify.ui;

import android.app.Activity;

/**
 * Stand-in for the video player library's activity (no registry serves the library): a plain
 * activity that plays nothing; onAppKill closes it.
 */
public class SimplifyVideoActivity extends Activity {

    public void onAppKill() {
        finish();
    }
}
