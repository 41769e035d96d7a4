/*
 * Drives a stopwatch and countdown banner. The constructor inflates the top bar into the given
 * layout and wires three tap targets (the readout, the start button and the lap button) to
 * onTimerTextClicked, onStartButtonClicked and onLapButtonClicked, which all act on one shared
 * ClockBase controller. start() swaps the mode and the controller together, so STOPWATCH always
 * holds the LapTimer and COUNTDOWN the ClockOffset; the casts in the click handlers rely on this
 * pairing. Every handler ends in updateButtons(), which relabels the buttons from the controller
 * state and subscribes to DataStore time updates in the RUNNING branch and drops the subscription
 * in READY and PAUSED. Starts, resumes, stops, laps and snaps are logged as DataStore annotations.
 */
package com.mivetec.windbotdisplay.Views.notes;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.common.model.GeoPoint;
import com.mivetec.windbotdisplay.Helper.ClockBase;
import com.mivetec.windbotdisplay.Helper.ClockOffset;
import com.mivetec.windbotdisplay.Helper.DataListener;
import com.mivetec.windbotdisplay.Helper.DataPoint;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.LapTimer;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.DeviceState;
import com.mivetec.windbotdisplay.settings.Settings;

import java.util.Locale;

public class StopwatchBanner implements DataListener, NoteTag {
    /**
     * Decides which controller start() installs, and which labels and annotation texts the
     * handlers use in the READY and RUNNING states.
     */
    private enum TimerMode {
        STOPWATCH,
        COUNTDOWN;
    }

    /**
     * Annotation texts are read once in the constructor. All but startedNote are String.format
     * patterns: resumedNote and stoppedNote take the elapsed time text; stoppedLapNote takes the
     * time, the current lap number and the alternate text; lapNote takes the completed lap count,
     * that lap's time and the total time.
     */
    private String lapNote;

    private String startedNote;

    private String resumedNote;

    private String stoppedNote;

    private String stoppedLapNote;

    private AutoResizeTextView timerText;

    private AutoResizeTextView lapText;

    private AutoResizeTextView startButtonText;

    private AutoResizeTextView lapButtonText;

    private ImageView startButtonIcon;

    private ImageView secondaryButtonIcon;

    private Context context;

    /**
     * Holds the DataStore consumer id while subscribed; -999 marks no subscription, so subscribe()
     * and unsubscribe() can each be called repeatedly without registering or removing twice.
     */
    private int listenerId = -999;

    /**
     * Starts as the LapTimer to match the initial STOPWATCH mode; only start() replaces it, always
     * together with mode.
     */
    private ClockBase controller = LapTimer.getInstance();

    private TimerMode mode = TimerMode.STOPWATCH;

    /**
     * The icons are decoded once in the constructor and then swapped onto the two ImageViews by
     * updateButtons() on each state change.
     */
    private Bitmap playIcon;

    private Bitmap pauseIcon;

    private Bitmap snapIcon;

    private Bitmap resetIcon;

    private Bitmap markIcon;

    private Bitmap countdownIcon;

    private Bitmap stopwatchIcon;

    /**
     * The parent's existing children are removed, so the inflated bar becomes its only content.
     */
    StopwatchBanner(Context context, RelativeLayout parent) {
        this.context = context;

        // Get Annotation Texts
        lapNote = context.getString(R.string.note_lap_string);
        startedNote = context.getString(R.string.note_timer_started);
        resumedNote = context.getString(R.string.note_timer_resumed);
        stoppedNote = context.getString(R.string.note_timer_stopped);
        stoppedLapNote = context.getString(R.string.note_timer_stopped_lap);

        // Clear the Parent
        parent.removeAllViews();

        // Inflate the Banner
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null root drops the root element's layout attributes, so full-size
        // RelativeLayout params are set explicitly on the next line.
        View banner = inflater.inflate(R.layout.stopwatch_top_bar, null);
        banner.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                               RelativeLayout.LayoutParams.MATCH_PARENT));

        // Get References to UI Items:
        startButtonText = (AutoResizeTextView) banner.findViewById(R.id.start_button_text);
        lapButtonText = (AutoResizeTextView) banner.findViewById(R.id.lap_button_text);
        timerText = (AutoResizeTextView) banner.findViewById(R.id.timer_text);
        lapText = (AutoResizeTextView) banner.findViewById(R.id.lap_text);
        startButtonIcon = (ImageView) banner.findViewById(R.id.start_button_icon);
        secondaryButtonIcon = (ImageView) banner.findViewById(R.id.secondary_button_icon);

        playIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_icon_white);
        pauseIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.pause_icon_white);
        snapIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.snap_icon_white);
        resetIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reset_icon_white);
        markIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.reset_icon_white);
        countdownIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.countdown_white);
        stopwatchIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.stopwatch_white);

        // Add the Banner to Parent
        parent.addView(banner);

        // Set Max Text Size
        if (Settings.getInstance().isEinkDisplay()) {
            startButtonText.setScalable(false);
            lapButtonText.setScalable(false);
        } else {
            startButtonText.setScaleOffString(context.getString(R.string.countdown));
            lapButtonText.setScaleOffString(context.getString(R.string.countdown));
        }

        // Set Inital Values
        timerText.setText(R.string.initial_stopwatch_val);
        // These initial texts are overwritten by updateButtons() at the end of the constructor,
        // which reads both readouts from the controller.
        lapText.setText(R.string.initial_stopwatch_val);

        // Add Click Listeners
        timerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimerTextClicked();
            }
        });

        banner.findViewById(R.id.start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartButtonClicked();
            }
        });

        banner.findViewById(R.id.lap_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLapButtonClicked();
            }
        });

        // Update Buttons to Match Initial State
        updateButtons();
    }

    /**
     * Opens the custom countdown picker: hours 0–12, minutes and seconds 0–60, defaulting to 5:00.
     * Save converts the pickers to milliseconds and starts a countdown unless the total is zero.
     * Both buttons close the dialog through cancel(), which runs the cancel listener that lifts
     * the error-dialog suppression set just before show().
     */
    private void showCountdownDialog() {
        final Dialog dialog = new Dialog(context);

        // Setup Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.countdown_timer_selector);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // Get References to UI Items
        final CheckBox startNow = (CheckBox) dialog.findViewById(R.id.start_now);
        final NumberPicker hoursPicker = (NumberPicker) dialog.findViewById(R.id.hours_picker);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(12);
        hoursPicker.setValue(0);
        final NumberPicker minsPicker = (NumberPicker) dialog.findViewById(R.id.mins_picker);
        minsPicker.setMinValue(0);
        minsPicker.setMaxValue(60);
        minsPicker.setValue(5);
        final NumberPicker secondsPicker = (NumberPicker) dialog.findViewById(R.id.seconds_picker);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(60);
        secondsPicker.setValue(0);

        // Set Click Listeners
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Example: 1 h 2 min 3 s gives 3,600,000 + 120,000 + 3,000 = 3,723,000 ms. The
                // largest pick, 12:60:60, is 46,860,000 ms, so the int terms stay within range
                // before the long seconds term widens the sum.
                long ms = hoursPicker.getValue() * 60*60*1000 + minsPicker.getValue() * 60*1000 + secondsPicker.getValue() * 1000l;

                // A zero total starts nothing, so this path never hands start() a zero countdown;
                // the dialog still closes.
                if (ms != 0) {
                    start(TimerMode.COUNTDOWN, ms, startNow.isChecked());
                }

                dialog.cancel();
            }
        });

        // Scale
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The window takes 60% of each screen dimension, e.g. 768 × 480 px on a 1280 × 800
        // display.
        int width = (int) (metrics.widthPixels * 0.60);
        int height = (int) (metrics.heightPixels * 0.60);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, height);
        }

        // Suppression is set before show() and lifted by the cancel listener, so every exit path
        // here closes through cancel() rather than dismiss().
        ErrorDialogManager.getInstance().setSuppressed(true);
        dialog.show();
    }

    /**
     * Opens the mode chooser, reached from READY, with a choice of stopwatch, preset countdowns of
     * 5, 3, 2 or 1 minutes, or the custom picker. The start-now checkbox decides whether the
     * chosen timer starts at once or is only reset.
     */
    private void showTimerSettingsDialog() {
        final Dialog dialog = new Dialog(context);

        // Setup Dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.timer_settings);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // Get References to UI Items
        View stopwatchButton = dialog.findViewById(R.id.stopwatch_button);
        final CheckBox startNow = (CheckBox) dialog.findViewById(R.id.start_now);

        // Set Click Listeners
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        stopwatchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(TimerMode.STOPWATCH, startNow.isChecked());
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.five_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Preset durations are in milliseconds, e.g. 5 * 60 * 1000 = 300,000.
                start(TimerMode.COUNTDOWN, 5 * 60 * 1000, startNow.isChecked());
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.three_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(TimerMode.COUNTDOWN, 3 * 60 * 1000, startNow.isChecked());
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.two_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(TimerMode.COUNTDOWN, 2 * 60 * 1000, startNow.isChecked());
                dialog.cancel();
            }
        });

        dialog.findViewById(R.id.one_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(TimerMode.COUNTDOWN, 60 * 1000, startNow.isChecked());
                dialog.cancel();
            }
        });


        dialog.findViewById(R.id.custom_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This dialog is cancelled before the picker opens; showCountdownDialog() sets
                // suppression again for its own dialog.
                dialog.cancel();
                showCountdownDialog();
            }
        });

        // Scale
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels * 0.60);
        // This dialog is taller than the picker at 70% of screen height, e.g. 560 px of an 800 px
        // screen.
        int height = (int) (metrics.heightPixels * 0.70);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(width, height);
        }

        ErrorDialogManager.getInstance().setSuppressed(true);
        dialog.show();
    }

    /**
     * Serves as the stopwatch entry point; the zero offset is passed on to the LapTimer unchanged.
     */
    private void start(TimerMode mode, boolean startNow) {
        start(mode, 0l, startNow);
    }

    /**
     * Switches timers. The outgoing controller is stopped and reset before it is replaced. The new
     * one then gets its offset and a reset, and if startNow is set it is started and a TIMER_START
     * annotation is logged. updateButtons() finally relabels the buttons and subscribes or
     * unsubscribes.
     */
    private void start(TimerMode mode, long offset, boolean startNow) {
        this.mode = mode;
        if (controller != null) {
            controller.stop();
            controller.reset();
        }

        // Setup the new Controller
        switch (mode) {
            case COUNTDOWN:
                controller = ClockOffset.getInstance();
                // A zero countdown offset falls back to 5 minutes (300,000 ms).
                controller.setOffset(offset == 0 ? 5 * 60 * 1000 : offset);
                break;
            case STOPWATCH:
                controller = LapTimer.getInstance();
                controller.setOffset(offset);
                break;
        }

        controller.reset();

        if (startNow) {
            controller.start();
            // Register New Annotation
            Annotation tag = new Annotation(DataStore.getInstance().getDateTime(), startedNote, AnnotationType.TIMER_START);
            DataStore.getInstance().addAnnotation(tag);
        }

        updateButtons();
    }

    private void subscribe() {
        if (listenerId == -999) {
            listenerId = DataStore.getInstance().addConsumer(this);
        }
    }

    private void unsubscribe() {
        // Removing the consumer also restores the sentinel, so a later subscribe() registers
        // afresh.
        if (listenerId != -999) {
            DataStore.getInstance().removeConsumer(listenerId);
            listenerId = -999;
        }
    }

    /**
     * Relabels the two buttons from the controller state and the mode. READY shows start plus the
     * current mode; PAUSED shows resume and reset; RUNNING shows pause plus snap for a countdown
     * or mark for a stopwatch. Any other state changes neither labels nor subscription.
     */
    private void updateButtons() {
        switch (controller.getState()) {
            case READY:
                startButtonText.setText(R.string.start);
                startButtonIcon.setImageBitmap(playIcon);
                switch (mode) {
                    case COUNTDOWN:
                        lapButtonText.setText(R.string.countdown);
                        secondaryButtonIcon.setImageBitmap(countdownIcon);
                        break;
                    case STOPWATCH:
                        lapButtonText.setText(R.string.stopwatch);
                        secondaryButtonIcon.setImageBitmap(stopwatchIcon);
                        break;
                }
                unsubscribe();
                break;
            case PAUSED:
                startButtonText.setText(R.string.resume);
                lapButtonText.setText(R.string.reset);
                startButtonIcon.setImageBitmap(playIcon);
                secondaryButtonIcon.setImageBitmap(resetIcon);
                unsubscribe();
                break;
            case RUNNING:
                startButtonIcon.setImageBitmap(pauseIcon);
                startButtonText.setText(R.string.pause);
                switch (mode) {
                    case COUNTDOWN:
                        lapButtonText.setText(R.string.snap);
                        secondaryButtonIcon.setImageBitmap(snapIcon);
                        break;
                    case STOPWATCH:
                        lapButtonText.setText(R.string.mark);
                        secondaryButtonIcon.setImageBitmap(markIcon);
                        break;
                }
                // Reached on every refresh while running; only the first adds a listener.
                subscribe();
                break;
            default:
                break;
        }

        // Sets the readouts immediately, since the READY and PAUSED states receive no time updates
        // to refresh them.
        timerText.setText(controller.getTimeText(false));
        lapText.setText(controller.getAlternateText(false));

    }

    /**
     * Toggles the controller. From READY or PAUSED it starts the controller and logs a started or
     * resumed note; from RUNNING it stops the controller and logs a TIMER_STOP with the time at
     * stopping.
     */
    private void onStartButtonClicked() {
        switch (controller.getState()) {
            case READY:
            case PAUSED:

                // The state is read before start(), which changes it; after the call a fresh start
                // could no longer be told apart from a resume.
                boolean fresh = controller.getState() == DeviceState.READY;
                controller.start();

                // A start from READY is a fresh run, which is logged as started rather than
                // resumed.
                if (fresh) {
                    // Register New Annotation
                    Annotation tag = new Annotation(DataStore.getInstance().getDateTime(), startedNote, AnnotationType.TIMER_START);
                    DataStore.getInstance().addAnnotation(tag);
                } else {
                    // Register Resumed Annotation
                    String text = String.format(Locale.getDefault(), resumedNote, controller.getTimeText(true));
                    Annotation tag = new Annotation(DataStore.getInstance().getDateTime(), text, AnnotationType.TIMER_RESUMED);
                    DataStore.getInstance().addAnnotation(tag);
                }
                break;

            case RUNNING:

                // The controller is stopped first, so the time texts formatted below are read from
                // the stopped controller.
                controller.stop();

                // Register Stopped Annotation
                String text = "";

                switch (mode) {
                    case COUNTDOWN:
                        text = String.format(Locale.getDefault(), this.stoppedNote, controller.getTimeText(true));
                        break;
                    case STOPWATCH:
                        // The cast holds because STOPWATCH mode is always paired with the
                        // LapTimer. With at least one completed lap, the stop note also names the
                        // current lap number and the alternate text; with none, the plain stopped
                        // note is used.
                        if (((LapTimer) controller).getCompletedLapCount() > 0) {
                            text = String.format(Locale.getDefault(), stoppedLapNote, controller.getTimeText(true), ((LapTimer) controller).getCurrentLapNumber(), controller.getAlternateText(true));
                        } else {
                            text = String.format(Locale.getDefault(), stoppedNote, controller.getTimeText(true));
                        }
                }

                Annotation tag = new Annotation(DataStore.getInstance().getDateTime(), text, AnnotationType.TIMER_STOP);
                DataStore.getInstance().addAnnotation(tag);
                break;
            default:
                break;
        }

        updateButtons();
    }

    /**
     * Handles the secondary button: READY opens the mode chooser, RUNNING snaps a countdown or
     * records a stopwatch lap, and PAUSED resets the controller.
     */
    private void onLapButtonClicked() {
        switch (controller.getState()) {
            case READY:
                showTimerSettingsDialog();
                break;
            case RUNNING:
                switch (mode) {
                    case COUNTDOWN:
                        // A snap annotation is added only when roundOffsetToMinute() returns true;
                        // it carries the current time in milliseconds and no text.
                        if (((ClockOffset) controller).roundOffsetToMinute()) {
                            DataStore.getInstance().addAnnotation(new Annotation(DataStore.getInstance().getDateTime().getTime(), AnnotationType.COUNTDOWN_TIMER_SNAP));
                        }
                        break;
                    case STOPWATCH:
                        ((LapTimer) controller).recordLap();
                        // The lap is already recorded when formatting runs. An
                        // IllegalArgumentException from the lap lookup or from the format
                        // (IllegalFormatException is one) is logged, and only the TIMER_LAP
                        // annotation is skipped.
                        try {
                            String text = String.format(Locale.getDefault(), lapNote,
                                                        ((LapTimer) controller).getCompletedLapCount(),
                                                        ((LapTimer) controller).getLapTimeText(((LapTimer) controller).getCompletedLapCount(), true),
                                                        controller.getTimeText(true));

                            DataStore.getInstance().addAnnotation(new Annotation(DataStore.getInstance()
                                                                                         .getDateTime(),
                                                                                 text,
                                                                                 AnnotationType.TIMER_LAP));
                        } catch (IllegalArgumentException e) {
                            Logger.logSevere("Stopwatch Controller", "Illegal number of laps", e);
                        }
                        break;
                }
                break;
            case PAUSED:
                controller.reset();
        }

        updateButtons();
    }

    /**
     * Tapping the readout opens the mode chooser in READY, and acts as the start/pause button
     * while PAUSED or RUNNING.
     */
    private void onTimerTextClicked() {
        switch (controller.getState()) {
            case READY:
                showTimerSettingsDialog();
                // This only shows the dialog; its choices call start(), which updates the buttons
                // again.
                updateButtons();
                break;
            case PAUSED:
            case RUNNING:
                // onStartButtonClicked() already updates the buttons
                onStartButtonClicked();
                break;
            default:
                updateButtons();
                break;
        }
    }

    /**
     * Position and data-point updates are unused; only time updates drive the readouts.
     */
    @Override
    public void onPositionUpdate(GeoPoint geoPoint) {

    }

    @Override
    public void onItemUpdate(DataPoint dataPoint) {

    }

    @Override
    public void onItemsUpdate(DataPoint[] points) {

    }

    /**
     * This is delivered only while subscribed, which begins in RUNNING. The offset argument is
     * ignored, and both readouts are re-read from the controller; post() runs the update on the
     * view's UI thread.
     */
    @Override
    public void onTimeUpdate(final long offset, boolean offline) {
        timerText.post(new Runnable() {
            @Override
            public void run() {
                timerText.setText(controller.getTimeText(false));
                lapText.setText(controller.getAlternateText(false));
            }
        });
    }
}
