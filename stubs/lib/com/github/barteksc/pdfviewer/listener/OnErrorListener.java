package com.github.barteksc.pdfviewer.listener;

/**
 * Stand-in for the PDF viewer library's listener (the library is not served here): told why a file could not be loaded.
 */
public interface OnErrorListener {
    void onError(Throwable t);
}
