/*
 * Tests NotesReviewFragment, hosted through FragmentHost, against notes stored in DataStore.
 * Before each test, two notes are stored 60 s and 30 s before a fixed time, and the page is marked
 * visible. The test then waits until the list shows both. The tests cover the list's newest-first
 * order and its live updates, the "note_requested" broadcast from the add button, and the page
 * leaving the store's listeners when removed. They also cover long-press deletion that stays bound
 * to the pressed note and CSV export once write permission is granted.
 */
package com.mivetec.windbotdisplay.Views;

import static com.mivetec.windbotdisplay.Views.FragmentHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.api.StoreTesting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesReviewFragmentTest
{
    /**
     * Fixed when the test instance is made; JUnit makes one instance per test, so each test times
     * its notes from its own moment.
     */
    private final long now = System.currentTimeMillis();
    private FragmentActivity activity;
    private NotesReviewFragment page;
    private ListView list;

    @Before
    public void showPageWithTwoNotes() throws Exception
    {
        page = new NotesReviewFragment();
        activity = FragmentHost.host(page);
        DataStore.getInstance().addAnnotation(new Annotation(now - 60000, "older note", AnnotationType.POINT_OF_INTEREST));
        DataStore.getInstance().addAnnotation(new Annotation(now - 30000, "newer note", AnnotationType.TACK));
        // The pager marks the page visible when it is shown.
        page.setUserVisibleHint(true);
        list = (ListView) page.getView().findViewById(R.id.notes_list_view);
        // The list may fill after the store's callbacks, so the test waits for exactly two rows.
        waitFor("two notes listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    }

    private String rowText(int position, int id)
    {
        // Builds a fresh row view from the adapter with no view to reuse, so row text is read even
        // for rows not laid out on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void storedNotesAreListedANewNoteShowsWhileVisibleAndAddAsksForANote() throws Exception
    {
        // Rows run newest first: the note from 30 s ago heads the list.
        assertEquals("newer note", rowText(0, R.id.notes_text));
        assertEquals("older note", rowText(1, R.id.notes_text));
        // The time column shows the note's timestamp as HH:mm:ss in the default time zone.
        assertEquals(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(now - 30000)), rowText(0, R.id.time_text));
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        assertTrue(icon.getDrawable() != null);

        // A note stored while the page is visible appears at the top without reopening the page.
        DataStore.getInstance().addAnnotation(new Annotation(now, "latest note", AnnotationType.POINT_OF_INTEREST));
        waitFor("third note listed", () -> list.getAdapter().getCount() == 3);
        assertEquals("latest note", rowText(0, R.id.notes_text));

        List<Intent> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                requests.add(intent);
            }
        }, new IntentFilter("note_requested"));
        // Local broadcasts are delivered through the main looper, so it is idled before counting
        // requests.
        page.getView().findViewById(R.id.add_note_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Add asks for the note dialog", 1, requests.size());

        // Closed while shown, the page no longer listens to the store.
        activity.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // StoreTesting.refreshes reports whether the page is still registered for store updates.
        assertFalse(StoreTesting.refreshes(page));
    }

    @Test
    public void longPressAsksAndYesDeletesTheNote() throws Exception
    {
        // Row 1 is the older note, so after YES only the newer one remains.
        list.getChildAt(1).performLongClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<Annotation> left = DataStore.getInstance().getAnnotations(false);
        assertEquals(1, left.size());
        assertEquals("newer note", left.get(0).getText());

        // A note added while the question is open moves the rows; YES still removes the asked one.
        DataStore.getInstance().addAnnotation(new Annotation(now, "latest note", AnnotationType.POINT_OF_INTEREST));
        waitFor("two notes listed", () -> list.getAdapter().getCount() == 2 && rowText(1, R.id.notes_text).equals("newer note"));
        // Row 1 now holds "newer note"; the note stored next pushes it to row 2 while the question
        // is open, and YES must still delete it.
        list.getChildAt(1).performLongClick();
        DataStore.getInstance().addAnnotation(new Annotation(now + 1000, "last note", AnnotationType.POINT_OF_INTEREST));
        waitFor("three notes listed", () -> list.getAdapter().getCount() == 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        left = DataStore.getInstance().getAnnotations(false);
        assertEquals(2, left.size());
        // The store returns notes newest first: "last note" at now + 1000, then "latest note" at
        // now.
        assertEquals("last note", left.get(0).getText());
        assertEquals("latest note", left.get(1).getText());
    }

    @Test
    public void exportWithWriteGrantedWritesNotesOldestFirstAsCsv() throws Exception
    {
        page.getView().findViewById(R.id.export_button).performClick();
        // The export click asks for storage permissions; the latest request is answered by hand
        // below.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Read refused, write granted: the write result decides.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++)
        {
            boolean write = request.requestedPermissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            results[i] = write ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The answers go back through the activity, as the platform would deliver them.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);

        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("file name dialog shown", picker.isShowing());
        ((EditText) picker.findViewById(R.id.text_input)).setText("race day");
        // Exporting with the typed name writes "race day.csv" into the app's folder on external
        // storage.
        picker.findViewById(R.id.export_button).performClick();

        File csv = new File(Environment.getExternalStorageDirectory(), "Mivetec WindBot Display/race day.csv");
        // Polls until the file has content, so a write that finishes after the click is still
        // seen.
        waitFor("csv written", () -> csv.length() > 0);
        List<String> lines = Files.readAllLines(csv.toPath());
        // A separator line, the header, then the two notes oldest first, the reverse of the
        // on-screen order.
        assertEquals(4, lines.size());
        assertEquals("sep=,", lines.get(0));
        assertEquals(Annotation.getCsvHeader(), lines.get(1));
        assertTrue(lines.get(2), lines.get(2).contains("\"older note\""));
        assertTrue(lines.get(3), lines.get(3).contains("\"newer note\""));
    }
}
