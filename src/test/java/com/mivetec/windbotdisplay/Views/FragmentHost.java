package com.mivetec.windbotdisplay.Views;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Hosts a main-screen page in a plain activity, with settings and the store started and the devices registered as SplashScreen does. */
final class FragmentHost
{
    private FragmentHost()
    {
    }

    /**
     * Settings, the store and the device list are set up before the page is added, because
     * commitNow runs the page's creation at once and it reads all three.
     */
    static FragmentActivity host(Fragment page)
    {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Settings.getInstance().initialize(activity);
        Settings.getInstance().context = activity;
        DataStore.getInstance().startSource(activity);
        DeviceSettings.getInstance().refreshDevices();
        MainActivity.appContext = activity;
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return activity;
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException
    {
        // The sleeps alone give at least 200 × 20 ms = 4 s before giving up.
        for (int i = 0; i < 200; i++)
        {
            // Idling first lets main-thread work posted by background threads run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
