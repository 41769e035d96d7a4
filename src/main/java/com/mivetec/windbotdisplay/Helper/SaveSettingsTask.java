/*
 * AsyncTask that saves the shared Settings instance with the given context off the UI thread and
 * logs whether the save succeeded.
 */
package com.mivetec.windbotdisplay.Helper;

import android.content.Context;
import android.os.AsyncTask;

import com.mivetec.windbotdisplay.settings.Settings;

public class SaveSettingsTask extends AsyncTask<Void, String, Boolean>
{
    private Context context;

    public SaveSettingsTask(Context context)
    {
        super();
        this.context = context;
    }

    @Override
    protected void onPreExecute()
    {
        Logger.logFinest(this, "Saving settings...");
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return saveInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        reportResult(result);
    }

    /**
     * Runs on the AsyncTask worker thread and names it; the boolean from Settings.save becomes the
     * argument of onPostExecute.
     */
    protected Boolean saveInBackground(Void ... params)
    {
        Thread.currentThread().setName("SaveSettings");

        return Settings.getInstance().save(context);
    }

    /**
     * Called from onPostExecute, so it runs on the UI thread.
     */
    protected void reportResult(Boolean result)
    {
        if(result)
            Logger.logFine(this, "Settings saved");
        else
            Logger.logSevere(this, "Failed to save settings");
    }
}
