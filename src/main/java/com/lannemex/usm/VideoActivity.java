/*
 * Video playback screen that takes its behavior from SimplifyVideoActivity.
 */
package com.lannemex.usm;

import com.sminrana.exosimplify.ui.SimplifyVideoActivity;

public class VideoActivity extends SimplifyVideoActivity{


    @Override
    public void onAppKill() {
        super.onAppKill();
    }
}
