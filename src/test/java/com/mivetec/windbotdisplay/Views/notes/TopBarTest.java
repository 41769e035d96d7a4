/*
 * Exercises the main screen's top bar through a live MainActivity. Buttons are clicked and the
 * main looper is idled so dialogs and handlers run; the resulting notes are then read back from
 * the shared data store. Notes are inserted in the background, so stored() polls the store, idling
 * the looper between tries, and returns the first note of the wanted type. Each step therefore
 * checks a type no earlier step produced. One test walks the note dialog's entry paths, the other
 * the stopwatch's start, lap, stop, reset and countdown.
 */
package com.mivetec.windbotdisplay.Views.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.BluetoothManager;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

/** The main screen's top bar: the note dialog and the stopwatch banner. */
@RunWith(RobolectricTestRunner.class)
public class TopBarTest
{
    private MainActivity main;

    @Before
    public void setUp()
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        DataStore.getInstance().startSource(context);
        BluetoothManager.getInstance().connected = true;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Waits for the store's background insert of a note of the given type. */
    private static Annotation stored(AnnotationType type) throws InterruptedException
    {
        // Up to 200 tries 20 ms apart, about four seconds of sleeping, before the test fails
        // naming the missing type.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            for (Annotation a : DataStore.getInstance().getAnnotations(false))
            {
                if (a.getType() == type)
                {
                    return a;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " note stored");
    }

    private static Dialog dialog()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a pending show() run, so the newest dialog is the one just opened.
        return ShadowDialog.getLatestDialog();
    }

    private void click(int id)
    {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notesFromTheDialogAreStored() throws Exception
    {
        // Add note: free text
        click(R.id.add_note_button);
        Dialog note = dialog();
        ((EditText) note.findViewById(R.id.text_input)).setText("wind shift left");
        note.findViewById(R.id.set_button).performClick();
        assertEquals("wind shift left", stored(AnnotationType.POINT_OF_INTEREST).getText());

        // a page asks for a note at a time: the dialog shows it, a note button stores it there
        long time = (System.currentTimeMillis() - 3600_000L) / 1000L * 1000L;
        // The time was cut to whole seconds above (e.g. 11:34:56.789 becomes 11:34:56.000), so the
        // dialog's HH:mm:ss text and the stored time compare exactly. A broadcast carrying a time
        // extra opens the dialog with that time filled in.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("note_requested").putExtra("time", time));
        note = dialog();
        assertEquals(new SimpleDateFormat("HH:mm:ss").format(time),
                ((TextView) note.findViewById(R.id.time_text)).getText().toString());
        note.findViewById(R.id.add_tack_button).performClick();
        assertEquals(time, stored(AnnotationType.TACK).getTime());

        // the time picker moves the note to the picked time of today and keeps the typed text
        click(R.id.add_note_button);
        ((EditText) dialog().findViewById(R.id.text_input)).setText("typed first");
        dialog().findViewById(R.id.time_text).performClick();
        Dialog picker = dialog();
        ((TimePicker) picker.findViewById(R.id.time_picker)).setHour(7);
        ((TimePicker) picker.findViewById(R.id.time_picker)).setMinute(5);
        picker.findViewById(R.id.set_button).performClick();
        assertEquals("typed first", ((EditText) dialog().findViewById(R.id.text_input)).getText().toString());
        dialog().findViewById(R.id.add_gybe_button).performClick();
        // Hour and minute are read in the default time zone, so a pick of 7:05 must come back as
        // 7:05 whatever the zone.
        Calendar picked = Calendar.getInstance();
        picked.setTimeInMillis(stored(AnnotationType.GYBE).getTime());
        assertEquals(7, picked.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, picked.get(Calendar.MINUTE));

        // a page hands over a ready note
        Annotation ready = new Annotation(time, "mark placed", AnnotationType.MARK_ROUNDING);
        // With an annotation extra the note is stored as handed over, with no button press.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("note_requested").putExtra("annotation", ready));
        assertEquals("mark placed", stored(AnnotationType.MARK_ROUNDING).getText());

        // the back key closes the dialog and error dialogs may show again
        click(R.id.add_note_button);
        dialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialogManager.getInstance().showError("after the note", 0L, false, false, false);
        assertTrue(ErrorDialogManager.getInstance().displayError(main));
    }

    @Test
    public void stopwatchLapsAndCountdownSnaps() throws Exception
    {
        TextView timer = main.findViewById(R.id.timer_text);
        TextView lap = main.findViewById(R.id.lap_text);
        click(R.id.start_button);
        assertEquals("Timer started", stored(AnnotationType.TIMER_START).getText());

        // Both real time and the looper's clock move forward here, so whichever the stopwatch
        // reads, a full second has passed.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("00:01", timer.getText().toString());
        assertEquals("00:01", lap.getText().toString());
        click(R.id.lap_button);
        assertTrue(stored(AnnotationType.TIMER_LAP).getText().startsWith("Lap 1: 00:00."));

        click(R.id.start_button);
        // Start pressed while running stops the watch, and the stop note includes the lap still
        // open, the second one.
        assertTrue(stored(AnnotationType.TIMER_STOP).getText().contains(", lap 2: "));
        // Reset sets both readouts back
        click(R.id.lap_button);
        // With the watch stopped, the lap button resets rather than recording a lap.
        assertEquals("00:00", timer.getText().toString());
        assertEquals("00:00", lap.getText().toString());

        // mode dialog: a one-minute countdown started at once, then snapped to the whole minute
        click(R.id.lap_button);
        // Lap pressed on the reset watch opens the mode dialog.
        Dialog modes = dialog();
        ((CheckBox) modes.findViewById(R.id.start_now)).setChecked(true);
        modes.findViewById(R.id.one_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either text is accepted, since a tick may pass between starting the countdown and
        // reading the readout.
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("01:00|00:59"));
        // Lap during a countdown snaps it to the whole minute, which is stored as its own note.
        click(R.id.lap_button);
        stored(AnnotationType.COUNTDOWN_TIMER_SNAP);
    }
}
