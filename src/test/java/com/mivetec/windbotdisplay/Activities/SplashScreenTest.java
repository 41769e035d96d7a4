/*
 * Tests SplashScreen's start-up flow, whose loading runs on real background threads. waitForSplash
 * therefore alternates idling the main looper with real sleeps until either Home is started or a
 * dialog shows. The first start shows the blurb and the second goes straight to Home, so whatever
 * the splash keeps about the blurb outlives the activity. Back on the blurb still leads to Home,
 * and an EXIT extra ends with neither Home nor a dialog.
 */
package com.mivetec.windbotdisplay.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.mivetec.windbotdisplay.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest
{
    /** Runs the main looper until the splash screen's loading tasks have opened Home or the blurb. */
    static Intent waitForSplash(SplashScreen splash) throws InterruptedException
    {
        // Up to 200 rounds of 50 ms, about ten seconds of real time, before failing.
        for (int i = 0; i < 200; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            // A started activity is checked first and its intent returned. A showing dialog
            // instead returns null, which the tests read as the blurb.
            if (next != null)
            {
                return next;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing())
            {
                return null;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("splash screen did not finish loading");
    }

    @Test
    public void firstStartShowsBlurbThenHomeAndNextStartGoesStraightHome() throws Exception
    {
        SplashScreen first = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Null means a dialog appeared instead of Home being started.
        assertNull(waitForSplash(first));
        Dialog blurb = ShadowDialog.getLatestDialog();
        // Continue must start Home, dismiss the blurb and finish the splash, as the three checks
        // below show.
        blurb.findViewById(R.id.continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(first).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertFalse(blurb.isShowing());
        assertTrue(first.isFinishing());

        // This clears Robolectric's record of dialogs, so any dialog seen during the second start
        // can only be its own.
        ShadowDialog.reset();
        SplashScreen second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = waitForSplash(second);
        assertNotNull("second start shows no blurb", next);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void backOnBlurbStillOpensHome() throws Exception
    {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNull(waitForSplash(splash));
        // cancel() acts as Back on the dialog; Home must still be started.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Home.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitExtraEndsWithoutHome() throws Exception
    {
        Intent exit = new Intent().putExtra("EXIT", true);
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class, exit).setup();
        // Nothing is expected here, so there is no loop to wait on. The fixed 300 ms sleep gives
        // background work the chance to start Home or a dialog before the checks show that neither
        // came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
