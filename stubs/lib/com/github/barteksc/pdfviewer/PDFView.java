package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the PDF viewer library's view (a fork that ships it is served, but it renders
 * through native pdfium libraries built for Android, which the JVM under Robolectric can't load).
 * It renders no pages: it reads the file it is given, counts its pages, shows the file's name and
 * page count, and reports the count, or the error when the file is missing or not a PDF.
 */
public class PDFView extends TextView {
    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getPageCount() {
        return pageCount;
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(new File(uri.getPath()));
    }

    /** The settings of one load; only the listeners change what the stand-in does. */
    public class Configurator {
        private final File file;
        private OnLoadCompleteListener onLoad;
        private OnErrorListener onError;

        Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) {
            return this;
        }

        public Configurator swipeHorizontal(boolean horizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enable) {
            return this;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator enableAnnotationRendering(boolean enable) {
            return this;
        }

        public Configurator password(String password) {
            return this;
        }

        public Configurator scrollHandle(Object handle) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoad = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public void load() {
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
                if (!text.startsWith("%PDF")) {
                    throw new IOException("Not a PDF file: " + file);
                }
                Matcher page = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
                pageCount = 0;
                while (page.find()) {
                    pageCount++;
                }
                setText(file.getName() + ": " + pageCount + " page(s)");
                if (onLoad != null) {
                    onLoad.loadComplete(pageCount);
                }
            } catch (IOException e) {
                setText(e.getMessage());
                if (onError != null) {
                    onError.onError(e);
                }
            }
        }
    }
}
