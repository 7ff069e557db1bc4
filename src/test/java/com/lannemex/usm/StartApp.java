package com.lannemex.usm;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (see README): starts the stand-in server and the app's launcher activity, follows it
 * to the screen it shows, saves a picture of that screen and prints which activity it is.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        launch();
        Activity shown = next();
        System.out.println("Started: " + shown.getClass().getName() + ", screen saved to " + screenshot(shown, "start"));
    }
}
