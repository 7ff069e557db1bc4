package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the PDF viewer library's listener (a fork that ships it is served, but it renders
 * through native pdfium libraries built for Android, which the JVM under Robolectric can't load):
 * told why a file could not be loaded.
 */
public interface OnErrorListener {
    void onError(Throwable t);
}
