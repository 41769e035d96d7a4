/*
 * Checks that the global settings screen saves a changed speed unit and announces the change once
 * through a local broadcast. It also checks that loading the saved file back yields a new
 * GeneralSettings holding that unit.
 */
package com.mivetec.windbotdisplay.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.mivetec.common.model.Unit;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GlobalSettingsActivityTest
{
    @Test
    public void savedSettingIsLoadedBackAndAnnounced() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Settings.getInstance().initialize(context);
        // A one-element array lets the anonymous receiver count broadcasts, since a captured local
        // variable must be effectively final.
        final int[] announced = {0};
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                announced[0]++;
            }
        }, new IntentFilter(context.getString(R.string.intent_global_settings_modified)));

        GlobalSettingsActivity screen = Robolectric.buildActivity(GlobalSettingsActivity.class).setup().get();
        // the speed item: a title, then one button per unit (knots, m/s, ...)
        LinearLayout speed = (LinearLayout) ((LinearLayout) screen.findViewById(R.id.settingTwo)).getChildAt(0);
        ((RadioButton) ((LinearLayout) speed.getChildAt(1)).getChildAt(1)).performClick();
        screen.findViewById(R.id.return_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // Exactly one announcement is expected for the one change made before return.
        assertEquals(1, announced[0]);

        // the save runs on the serial task executor: wait for it, then load the file back
        final CountDownLatch saved = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this countdown runs only after a
        // save queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(saved::countDown);
        assertTrue(saved.await(10, TimeUnit.SECONDS));
        GeneralSettings before = GeneralSettings.getInstance();
        assertTrue(before.loadSettings(context));
        // A successful load replaces the singleton, so the current instance must differ from the
        // one taken before.
        assertNotSame(before, GeneralSettings.getInstance());
        assertEquals(Unit.MS, GeneralSettings.getInstance().getSpeedUnit());
    }
}
