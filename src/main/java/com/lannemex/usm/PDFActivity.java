/*
 * Shows a module's PDF, downloading it first when no local copy exists. onResume calls
 * startPDFView, which checks a path built from the title and module-number extras. If the file is
 * missing, a DownloadManager request is enqueued to that same path, and the receiver registered in
 * onCreate calls addPDFView when a download-complete broadcast arrives. addPDFView swaps the
 * placeholder layout for the viewer and loads the file. The receiver is registered in onCreate and
 * unregistered in onDestroy, so those two calls must stay paired.
 */
package com.lannemex.usm;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.lannemex.usm.helper.Helper;

import java.io.File;

public class PDFActivity extends BaseBarActivity {
    /**
     * Keys for the intent extras read in onCreate; the title and module number also form the
     * stored file name.
     */
    public static final String EXT_TITLE = "ext_title";
    public static final String EXT_URL = "ext_url";
    public static final String EXT_MODULE_NUMBER = "ext_module_id";
    public static boolean loadPDF = true;
    public String title, url, moduleNumber;
    private LinearLayout ll;
    private PDFView pdf = null;
    /**
     * Reacts to every download-complete broadcast received while registered, without checking
     * which download finished, and opens the expected file path.
     */
    private BroadcastReceiver onComplete = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Show PDF
            addPDFView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // With no extras, title, url and moduleNumber all stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            title = extras.getString(EXT_TITLE);
            url = extras.getString(EXT_URL);
            moduleNumber = extras.getString(EXT_MODULE_NUMBER);
            getSupportActionBar().setTitle(title);
        }
        registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        pdf = (PDFView) findViewById(R.id.activity_pdf_view_pdf);
        ll = (LinearLayout) findViewById(R.id.activity_pdf_ll);
        // The placeholder layout stays visible until addPDFView replaces it with the viewer.
        ll.setVisibility(View.VISIBLE);
        pdf.setVisibility(View.GONE);
        createDirIfNotExists("USM");
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back, for example after a permission prompt, checks
        // again and starts the download if the file is still missing.
        startPDFView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void startPDFView() {
        if (!pdfFile().exists()) {
            downloadPDF(url);
        } else {
            addPDFView();
        }
    }

    private String fileName() {
        // Example: title "Workbook" and module number "3" give "Workbook-3", stored as
        // "USM/Workbook-3.pdf"; null extras give "null-null".
        return title + "-" + moduleNumber;
    }

    private String fileNameWithDirAndExt() {
        return "USM/" + fileName() + ".pdf";
    }

    private File pdfFile() {
        // This branch must match the one in downloadPDF so that the existence check and the
        // download target are the same file. API 17 and below use the app-specific external
        // Documents folder; later versions use the public Documents folder.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new File(getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileNameWithDirAndExt());
        } else {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), fileNameWithDirAndExt());
        }
    }

    private void downloadPDF(String downUrl) {
        if (!Helper.hasConnection(getApplicationContext())) {
            Helper.showToast("No active internet connection found", PDFActivity.this);
            return;
        }

        // The empty-URL check runs before the permission check, so a module without a PDF shows
        // its message without asking for storage access.
        if (downUrl.equals("")) {
            showMessage("File not found.");
            return;
        }

        // When the permission check reports false, nothing is enqueued; a later onResume tries
        // again.
        if (!isStoragePermissionGranted()) return;

        String name = fileName();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downUrl));
        request.setTitle(name);
        request.setDescription("USM");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            // Keeps the system notification visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            request.setDestinationInExternalFilesDir(getApplicationContext(), Environment.DIRECTORY_DOCUMENTS, fileNameWithDirAndExt());
        } else {
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOCUMENTS, fileNameWithDirAndExt());
        }
        DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        // The id returned by enqueue is not kept, so completion is noticed only through the
        // broadcast receiver.
        manager.enqueue(request);
    }

    private void addPDFView() {
        ll.setVisibility(View.GONE);
        pdf.setVisibility(View.VISIBLE);
        if (pdf != null) {
            // Opens the local file on page 0 with vertical swiping and double-tap zoom; load
            // completion and errors are only logged.
            pdf.fromUri(Uri.fromFile(pdfFile()))
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .enableDoubletap(true)
                    .defaultPage(0)
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            Log.e("PDF e: ", "load completed ");
                        }
                    })
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            Log.e("PDF e: ", t.toString());
                        }
                    })
                    .enableAnnotationRendering(false) // don't render annotations (such as comments, colors or forms)
                    .password(null)
                    .scrollHandle(null)
                    .load();
        }
    }
}
