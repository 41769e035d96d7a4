/*
 * Runs the app's startup. Unless started with the EXIT extra, it starts crash reporting, shows the
 * splash layout and runs two background tasks in a fixed chain. LoadSettingsTask loads the
 * settings, resets stale numerical or map settings and records whether the display refreshes
 * slowly. Its onPostExecute starts LoadDataStoreTask, which starts the data source, refreshes
 * devices and marks the settings initialized. That task's onPostExecute then shows the one-time
 * blurb dialog or goes straight to Home. A failure in either task is only logged, and startup
 * moves on.
 */
package com.mivetec.windbotdisplay.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.ApiSession;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.MapSettings;
import com.mivetec.windbotdisplay.settings.NumericalSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity
{

    /**
     * Set in onCreate before the tasks start; both tasks and the blurb dialog read it.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Finish straight away when asked to exit
        Intent intent = getIntent();
        // finish() does not return, so onCreate stops itself below once the activity is finishing.
        if (intent.getBooleanExtra("EXIT", false))
        {
            finish();
        }

        super.onCreate(savedInstanceState);
        if (isFinishing())
        {
            return;
        }
        // Only reached when the activity is not finishing, so an EXIT launch never sets up crash
        // reporting or the layout.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash_screen);
        this.context = this;

        // Start loading process
        new LoadSettingsTask().execute();
    }

    /**
     * Check if the screen is at a lower refresh rate
     */
    private boolean isLowRefreshRate()
    {
        // The rate is in frames per second: 60 gives false and 1 gives true, and LoadSettingsTask
        // stores the result through setEinkDisplay.
        float refreshRate = getWindowManager().getDefaultDisplay().getRefreshRate();
        return refreshRate < 5.0;
    }

    /**
     * Shows the blurb overlay dialog
     */
    private void showBlurbDialog()
    {
        // Built on the activity context so the dialog is attached to this activity's window.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.overlay_blurb);
        // Touching outside does not dismiss the dialog; the back key does, and then goes on to Home.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                // Only cancel(), here from the back key, fires this listener. dismiss() does not,
                // so the button handlers below call openHome themselves and Home is never opened
                // twice.
                openHome();
            }
        });
        AutoResizeTextView continueButton = (AutoResizeTextView) dialog.findViewById(R.id.continue_button);
        ImageView arrow = (ImageView) dialog.findViewById(R.id.continue_button_arrow);
        AutoResizeTextView webButton = (AutoResizeTextView) dialog.findViewById(R.id.web_button);
        webButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the page in a browser but leaves the dialog up, so it is still showing
                // when the user comes back.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sailing-sensors.example/products/display"));
                context.startActivity(browserIntent);
            }
        });
        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                openHome();
            }
        });
        // The arrow does exactly what the continue text does, so either can be tapped.
        arrow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dialog.dismiss();
                openHome();
            }
        });
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The dialog takes 75% of each screen dimension, e.g. 1080x1920 gives 810x1440.
        int width = (int) (metrics.widthPixels * 0.75);
        int height = (int) (metrics.heightPixels * 0.75);
        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setLayout(width, height);
        }
        dialog.show();
    }

    /**
     * Open the home activity
     */
    private void openHome()
    {
        Intent intent = new Intent(this, Home.class);
        startActivity(intent);
        // finish() removes the splash from the back stack, so pressing Back from Home does not
        // return here.
        finish();
    }

    /**
     * Class to load settings
     */
    class LoadSettingsTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Names the worker thread so that logs and crash reports show which task was running.
            Thread.currentThread().setName("LoadSettings");
            boolean success;
            try
            {
                // Initialize the settings
                success = Settings.getInstance().initialize(context);

                // Reset numerical and map settings if they are out of date
                try
                {
                    // A stored version that differs from the current type id, or one that cannot
                    // be read, discards the numerical settings.
                    if (Settings.getInstance().getNumericalSettings().getVersion() != NumericalSettings.getTypeId())
                    {
                        NumericalSettings.reset();
                    }
                }
                catch (Exception e)
                {
                    Logger.logSevere("Splash Screen", "Failed to get numerical settings version, resetting. ", e);
                    NumericalSettings.reset();
                }
                try
                {
                    // The same rule applies to map settings: a mismatched or unreadable revision
                    // resets them.
                    if (Settings.getInstance().getMapSettings().getRevision() != MapSettings.getVersion())
                    {
                        MapSettings.resetSettings();
                    }
                }
                catch (Exception e)
                {
                    Logger.logSevere("Splash Screen", "Failed to get map settings version, resetting. ", e);
                    MapSettings.resetSettings();
                }

                // The returned value is discarded.
                ApiSession.getInstance().isLoggedIn();

                // Keep context
                Settings.getInstance().context = context;

                // Keep the state of the refresh rate
                Settings.getInstance().setEinkDisplay(isLowRefreshRate());
            }
            catch (Exception e)
            {
                // Any exception skips the rest of the block, so the stored context and the e-ink
                // flag may stay unset, and the task reports failure.
                success = false;
            }
            // Without an exception, success reflects initialize alone; the version resets do not
            // change it.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Runs on the UI thread once doInBackground returns. The result is only logged, and
            // the data store task starts either way, which keeps the two loads in strict order.
            if (success)
            {
                Log.i("Splash Screen", "Settings loaded");
            }
            else
            {
                Log.i("Splash Screen", "Failed to load settings");
            }
            // Start data store loading process
            new LoadDataStoreTask().execute();
        }
    }

    /**
     * Class to load the data store
     */
    class LoadDataStoreTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            Logger.logFine("Splash Screen", "Loading from data store");
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Thread.currentThread().setName("LoadDataStore");
            boolean success;
            try
            {
                // success comes from startSource; the device refresh and the initialized flag
                // still run after a false result, but an exception skips them.
                success = DataStore.getInstance().startSource(context);

                // Update the devices
                DeviceSettings.getInstance().refreshDevices();
                DeviceSettings.getInstance().clearConnections();

                DataStore.getInstance().setDeclination(0, 0.0);

                // Set only when every earlier step in this block finished without throwing.
                Settings.getInstance().initialized = true;
            }
            catch (Exception e)
            {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Runs on the UI thread, so showing the dialog or starting Home here is allowed.
            if (success)
            {
                Logger.logInfo("Splash Screen", "Data store loaded");
            }
            else
            {
                Logger.logSevere("Splash Screen", "Failed to load data store");
            }
            // Show the blurb only once
            if (Settings.getInstance().getGeneralSettings().isFlagEnabled())
            {
                // The flag is cleared before the dialog appears, so the blurb shows only once.
                Settings.getInstance().getGeneralSettings().setFlagEnabled(false);
                Settings.getInstance().getGeneralSettings().saveSettings(context);
                showBlurbDialog();
            }
            else
            {
                // Launches where the flag is already off go straight to Home.
                openHome();
            }
        }
    }
}
