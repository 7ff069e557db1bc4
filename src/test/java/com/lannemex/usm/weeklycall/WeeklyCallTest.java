/*
 * Robolectric test of the weekly call screen, opened from the drawer of Jane's main activity. It
 * shows the current call apart from a list of three archived calls. Each completed checkbox click
 * stores the change and reloads the list with a new adapter, so the test waits for an adapter swap
 * before reading rows. The last steps check the intents and download requests that a row tap and
 * the Download button hand to the platform.
 */
package com.lannemex.usm.weeklycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.lannemex.usm.AppTest;
import com.lannemex.usm.R;
import com.lannemex.usm.modules.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

public class WeeklyCallTest extends AppTest {

    private static boolean completed(View row) {
        // Reads a row's completed checkbox.
        return ((CheckBox) row.findViewById(R.id.weekly_call_item_cb_completed)).isChecked();
    }

    @Test
    public void currentCallAndArchiveArePlayableDownloadableAndMarkedCompleted() throws Exception {
        MainActivity main = logIn("jane@example.com", "secret1");
        NavigationView nav = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_weekly_call));
        waitFor(() -> main.findViewById(R.id.fragment_weekly_call_list_view) != null);
        ListView list = main.findViewById(R.id.fragment_weekly_call_list_view);
        // Waits until the three archived rows are laid out, since getChildAt reads rows only once
        // they are laid out.
        waitFor(() -> list.getChildCount() == 3);
        View current = main.findViewById(R.id.fragment_weekly_call_current);
        assertEquals("2026-12-10", text(current, R.id.weekly_call_item_tv_date));
        assertFalse(completed(current));
        assertEquals("2026-12-03", text(list.getChildAt(0), R.id.weekly_call_item_tv_date));
        assertFalse(completed(list.getChildAt(0)));
        // In the seeded archive, only the third row is already completed.
        assertTrue(completed(list.getChildAt(2)));

        // Marking a call completed is stored and shows after the reload; so is unmarking one.
        Object archive = list.getAdapter();
        list.getChildAt(0).findViewById(R.id.weekly_call_item_cb_completed).performClick();
        // The new adapter shows that the stored change was reloaded, not just toggled on screen.
        waitFor(() -> list.getAdapter() != archive && list.getChildCount() == 3);
        Object marked = list.getAdapter();
        list.getChildAt(2).findViewById(R.id.weekly_call_item_cb_completed).performClick();
        waitFor(() -> list.getAdapter() != marked && list.getChildCount() == 3);
        assertTrue(completed(list.getChildAt(0)));
        // Row 0 is now marked and row 2 unmarked, each kept through its reload.
        assertFalse(completed(list.getChildAt(2)));

        // A tap plays the call's video; Download hands its link to the download manager.
        list.getChildAt(0).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("video/mp4", play.getType());
        // Row 0, the call dated 2026-12-03, plays weekly-call-3 from the server's /files/ path.
        assertTrue(play.getDataString().endsWith("/files/weekly-call-3.mp4"));
        current.findViewById(R.id.weekly_call_item_btn_download).performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // The current call's Download button queues weekly-call-4 with the platform's
        // DownloadManager, read through its Robolectric shadow.
        assertTrue(shadowOf(downloads.getRequest(0)).getUri().toString().endsWith("/files/weekly-call-4.mp4"));
    }
}
