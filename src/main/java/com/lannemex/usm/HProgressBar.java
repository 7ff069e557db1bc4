package com.lannemex.usm;

/**
 * Will be used as a common interface for anything that may need to
 * show the progress bar.
 *
 */
public interface HProgressBar {
    // Methods
    void hideProgressBar();
    void showProgressBar();
}
