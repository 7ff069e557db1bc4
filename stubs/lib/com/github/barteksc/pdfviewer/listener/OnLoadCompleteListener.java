package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the PDF viewer library's listener (a fork that ships it is served, but it renders
 * through native pdfium libraries built for Android, which the JVM under Robolectric can't load):
 * told the page count once a file is loaded.
 */
public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
