/*
 * Lets each screen that extends it open a link through Helper.openBrowser, with itself as context.
 */
package com.lannemex.usm;

import androidx.appcompat.app.AppCompatActivity;

import com.lannemex.usm.helper.Helper;

/**
 * Base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {

    public void openBrowser(String link) {
        Helper.openBrowser(this, link);
    }
}
