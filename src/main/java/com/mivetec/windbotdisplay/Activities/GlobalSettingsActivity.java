/*
 * Shows the app-wide settings screen and saves it on exit. On creation it loads the stored general
 * settings into the GeneralSettings singleton, then asks that singleton for one editor view per
 * setting and puts each into its own slot of the layout. The redraw editor is added only when
 * Settings reports an e-ink display. Both the return button and the back key go through
 * saveAndFinish. That method starts a background save, broadcasts a local settings-modified intent
 * so listeners can refresh, and closes the screen.
 */
package com.mivetec.windbotdisplay.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.Helper.HelpDialog;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.SaveSettingsTask;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.GeneralSettings;
import com.mivetec.windbotdisplay.settings.Settings;

public class GlobalSettingsActivity extends AppCompatActivity {

    final String screenTag = "Global Settings Activity";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_global_settings );


        initSettingViews();

        // Both the return button and the back key end in saveAndFinish, so edits are saved
        // whichever of the two is used to leave.
        findViewById( R.id.return_button ).setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                saveAndFinish();
            }
        } );

        findViewById( R.id.help ).setOnClickListener( new View.OnClickListener()
        {

            @Override
            public void onClick( View v )
            {
                new HelpDialog( GlobalSettingsActivity.this, R.string.help_title_global_settings, R.string.help_body_global_settings ).show();

            }
        } );
    }


    private void initSettingViews()
    {

        // Loading has to come first so that every editor view built below starts from the stored
        // values.
        GeneralSettings.getInstance().loadAllItems( GlobalSettingsActivity.this );

        {   // brightness
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingOne );
            // Each slot is emptied before its view is added, so running this method again replaces
            // the editor instead of stacking a second copy.
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createSmoothingView( this ) );
        }
        {   // speed
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingTwo );
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createSpeedUnitView( this ) );
        }
        {   // wind unit
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingThree );
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createWindUnitView( this ) );
        }
        {   // time
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingFour );
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createTimeView( this ) );
        }
        {   // units
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingFive );
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createWctConventionView( this ) );
        }
        {   // screen
            LinearLayout layout = (LinearLayout) findViewById( R.id.settingSix );
            layout.removeAllViews();
            layout.addView( GeneralSettings.getInstance().createPageCountView( this ) );
        }

        // On other displays the redraw slot is left as the layout defines it.
        if ( Settings.getInstance().isEinkDisplay() )
        {
            {   // redraw
                LinearLayout layout = (LinearLayout) findViewById( R.id.settingRedraw );
                layout.removeAllViews();
                layout.addView( GeneralSettings.getInstance().createRedrawView( this ) );
            }
        }
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    private void saveAndFinish()
    {
        // The save task is started but not waited on: the broadcast and finish below run straight
        // away, in the same pass.
        new SaveSettingsTask( GlobalSettingsActivity.this ).execute();

        // announce that the global settings were modified
        Intent refreshSettingsIntent = new Intent( getString( R.string.intent_global_settings_modified ) );
        // The broadcast is local to this process, so only receivers registered through
        // LocalBroadcastManager for this action see it.
        LocalBroadcastManager.getInstance( getApplicationContext() ).sendBroadcast( refreshSettingsIntent );

        GlobalSettingsActivity.this.finish();
    }


    @Override
    public void onBackPressed()
    {
        // Back is routed through the same save path as the return button.
        Logger.logFinest( screenTag, "Back pressed" );
        saveAndFinish();
    }
}
