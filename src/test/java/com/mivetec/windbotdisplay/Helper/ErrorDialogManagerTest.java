/*
 * Shows errors through the shared ErrorDialogManager in a bare activity. showError or
 * showErrorResource sets a message, and displayError puts it up, returning true each time here.
 */
package com.mivetec.windbotdisplay.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mivetec.windbotdisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ErrorDialogManagerTest
{
    @Test
    public void aClosedDialogHoldsBackOnlyItsOwnMessage() throws Exception
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorDialogManager errors = ErrorDialogManager.getInstance();

        // the timer of a dialog the user closed leaves the next dialog open
        errors.showError("first", 1000, true, true, false);
        assertTrue(errors.displayError(activity));
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
        errors.showError("second", 0, true, true, false);
        assertTrue(errors.displayError(activity));
        // 1.5 s outlasts the first dialog's 1000 ms, and the idle then runs anything its timer
        // posted; the second dialog must survive it.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // after Back on one resource error, another resource error is still shown
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        errors.showErrorResource(R.string.invalid_latlon, 0, true, true, false);
        assertTrue(errors.displayError(activity));
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        errors.showErrorResource(R.string.help_title_map, 0, true, true, false);
        // alarmed shows that the manager took the second resource error rather than holding it
        // back after the first was cancelled.
        assertTrue(errors.alarmed);
        assertTrue(errors.displayError(activity));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The text shown is the second resource's, not the first's.
        assertEquals("Map", ((TextView) shown.findViewById(R.id.error_message)).getText().toString());
    }
}
