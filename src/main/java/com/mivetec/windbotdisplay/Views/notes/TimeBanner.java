/*
 * Runs the top banner. It shows the DataStore clock as HH:mm:ss, hosts a StopwatchBanner in the
 * middle section and a note dialog, and routes the settings, help and add-note buttons. Because it
 * is a ContextWrapper around the given Context, it can pass itself as the Context for HelpDialog
 * and ContextCompat colours. It registers as a DataStore consumer in the constructor and relies on
 * onDestroy() to remove that consumer and unregister the note dialog's receiver. Settings taps do
 * nothing until setListener() supplies a NoteControl.
 */
package com.mivetec.windbotdisplay.Views.notes;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mivetec.common.model.GeoPoint;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.DataSource;
import com.mivetec.windbotdisplay.Helper.HelpDialog;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.SettingKind;

import java.text.SimpleDateFormat;

public class TimeBanner
        extends ContextWrapper
        implements DataListener, TimerCallbacks {
    /**
     * Formats each update offset as a local clock in the default time zone; it is used only inside
     * runnables posted to timeText.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * Registered once in the constructor; onDestroy() removes it.
     */
    private int listenerId = -999;

    /**
     * Remembers the offline flag of the last update, so the text colour is changed only when that
     * flag flips.
     */
    private boolean highlighted = false;

    private AutoResizeTextView timeText;

    private DataSource dataSource;

    private NoteHandler noteManager;

    private NoteControl listener;

    private NoteTag stopwatchBanner;

    View settingsButton;

    /**
     * The parent must contain time_text, settings_button, help_button, add_note_button and a
     * RelativeLayout banner_middle_section, whose children the StopwatchBanner replaces.
     */
    public TimeBanner(Context context, LinearLayout parent, DataSource dataSource) {
        super(context);

        // Get a reference to the data source
        this.dataSource = dataSource;

        // Get a reference to UI items
        timeText = (AutoResizeTextView) parent.findViewById(R.id.time_text);
        settingsButton = parent.findViewById(R.id.settings_button);

        noteManager = new NoteDialogWrapper(context);

        stopwatchBanner = new StopwatchBanner(context, (RelativeLayout) parent.findViewById(R.id.banner_middle_section));

        // Setup Click Listeners
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSettingsClicked();
            }
        });
        parent.findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showHelp();
            }
        });
        // Setup Click Listeners
        parent.findViewById(R.id.add_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAddNoteClicked();
            }
        });

        // Register for Time Updates
        listenerId = DataStore.getInstance().addConsumer(this);
    }

    @Override
    public void setListener(NoteControl listener) {
        this.listener = listener;
    }

    @Override
    public void onSettingKindChanged(SettingKind kind) {
        // The settings button is shown for the four data views; NOTES and any other kind hide it
        // with INVISIBLE, which keeps its space in the layout.
        switch (kind) {
            case NUMERICAL:
            case GRAPH:
            case WCT:
            case MAP:
                settingsButton.setVisibility(View.VISIBLE);
                break;
            case NOTES:
                settingsButton.setVisibility(View.INVISIBLE);
                break;
            default:
                settingsButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // This removes the consumer registered in the constructor, so no further time updates
        // reach this banner.
        DataStore.getInstance().removeConsumer(listenerId);
        if (noteManager != null) {
            noteManager.unregisterReceiver();
        }
    }

    @Override
    public void onPositionUpdate(GeoPoint geoPoint) {

    }

    @Override
    public void onItemUpdate(DataPoint dataPoint) {

    }

    @Override
    public void onItemsUpdate(DataPoint[] dataPoint) {

    }

    @Override
    public void onTimeUpdate(final long offset, final boolean offline) {
        timeText.post(new Runnable() {
            @Override
            public void run() {
                // Example: the first offline update turns the text black and sets highlighted,
                // further offline updates leave the colour alone, and the next online update
                // restores the accent colour and clears highlighted.
                if (offline && !highlighted) {
                    timeText.setTextColor(Color.BLACK);
                } else if (!offline && highlighted) {
                    timeText.setTextColor(ContextCompat.getColor(TimeBanner.this, R.color.colorAccent));
                }

                highlighted = offline;

                // The offset is formatted as epoch milliseconds, e.g. 3,600,000 shows 01:00:00
                // when the default zone is UTC.
                timeText.setText(timeFormat.format(offset));
            }
        });
    }

    private void onSettingsClicked() {
        if (listener != null) {
            listener.openDrawer();
        }
    }

    private void onAddNoteClicked() {
        // Open New Annotation Dialog
        if (noteManager != null) {
            noteManager.openNoteDialog();
        }
    }

    /** Show the help dialog for the data source. */

    private void showHelp() {
        // Picks the title and body by the data source's current kind; an unrecognised kind gets
        // the unknown help text.
        HelpDialog h;
        switch (dataSource.getDataSource()) {
            case NUMERICAL:
                h = new HelpDialog(this, R.string.help_title_numerical, R.string.help_body_numerical);
                break;
            case GRAPH:
                h = new HelpDialog(this, R.string.help_title_graph, R.string.help_body_graph);
                break;
            case WCT:
                h = new HelpDialog(this, R.string.help_title_wct, R.string.help_body_wct);
                break;
            case MAP:
                h = new HelpDialog(this, R.string.help_title_map, R.string.help_body_map);
                break;
            case NOTES:
                h = new HelpDialog(this, R.string.help_title_notes, R.string.help_body_notes);
                break;
            default:
                h = new HelpDialog(this, R.string.help_title_unknown, R.string.help_body_unknown);
        }
        h.show();
    }

}
