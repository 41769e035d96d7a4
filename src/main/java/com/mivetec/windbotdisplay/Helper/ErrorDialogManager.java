/*
 * Holds one pending error for the whole app and shows it as an overlay dialog with an optional
 * buzzer, plus a separate reconnect spinner. showError and its variants only record the message
 * and options; displayError(context) later decides whether to show them. A message the user
 * closed, or that timed out, is held back until the same text is reported again more than 30 s
 * after it was last accepted, while a different message replaces it at once.
 */
package com.mivetec.windbotdisplay.Helper;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.BluetoothManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ErrorDialogManager {
    /**
     * Read and written from other classes; dialogShowing also stops displayError from stacking
     * dialogs.
     */
    public boolean alarmed = false;
    public boolean dialogShowing = false;

    public String errorMessage;
    public int titleResId;

    public long timeoutMillis;
    /**
     * Set each time a message is accepted, and read only when a closed message is reported again.
     */
    public Date lastShown;

    private Dialog errorDialog;
    private Handler handler;
    private Runnable closeRunnable;
    private Timer closeTimer;
    private ProgressDialog reconnectDialog;

    private boolean reconnecting = false;

    private boolean playAlert = false;
    private boolean showDialog = true;
    private boolean suppressed = false;
    private boolean paused = false;
    /**
     * True after the close button, back key or timeout ends the dialog; it blocks displayError
     * until showError accepts a message again.
     */
    private boolean closedByUser = false;

    private boolean useTitleResId = false;
    private static ErrorDialogManager instance = new ErrorDialogManager();

    public static ErrorDialogManager getInstance() {
        return instance;
    }

    private ErrorDialogManager() {

    }

    public void showError(String message, long timeoutMillis, boolean alarm, boolean dialog, boolean alert) {
        // Same text with case ignored after a close: closed and reported again 10 s later it is
        // ignored, 31 s later it is accepted; an ignored call changes nothing, not even lastShown.
        if (closedByUser && message.equalsIgnoreCase(errorMessage)) {
            if (System.currentTimeMillis() - lastShown.getTime() > 30 * 1000) {
                errorMessage = message;
                this.timeoutMillis = timeoutMillis;
                alarmed = alarm;
                showDialog = dialog;
                playAlert = alert;
                closedByUser = false;
                lastShown = new Date();
                useTitleResId = false;
            }
        } else {
            errorMessage = message;
            this.timeoutMillis = timeoutMillis;
            alarmed = alarm;
            showDialog = dialog;
            playAlert = alert;
            closedByUser = false;
            lastShown = new Date();
            useTitleResId = false;
        }
    }


    public void showErrorResource(int titleResId, long timeoutMillis, boolean alarm, boolean dialog, boolean alert) {
        // showError records the resource id as the message, so only the same resource is held back,
        // then the resource title overrides it, so the order of these lines matters.
        showError(String.valueOf(titleResId), timeoutMillis, alarm, dialog, alert);
        this.titleResId = titleResId;
        useTitleResId = true;
    }

    public void showErrorDialog(String message, long timeoutMillis, boolean alarm) {
        showError(message, timeoutMillis, alarm, true, false);
    }

    public void dismissError() {
        // Needs a dialog built by an earlier displayError; errorDialog stays set after dismissal.
        errorDialog.dismiss();
        dialogShowing = false;
        alarmed = false;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    /**
     * For the dialogs that suppress errors while open: back or a touch outside lifts suppression
     * again.
     */
    public final DialogInterface.OnCancelListener liftSuppressionOnCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            setSuppressed(false);
        }
    };

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean displayError(Context context) {
        Logger.logFinest("Error", "Should show error: " + dialogShowing + ":" + reconnecting + ":" + suppressed + ":" + paused);
        // Nothing is shown while a dialog is open, the reconnect spinner is up, a help dialog
        // suppresses errors, the manager is paused, or the pending message was closed and is
        // being held back.
        if (!dialogShowing && !reconnecting && !suppressed && !paused && !closedByUser) {
            // With showDialog false no dialog is built and dialogShowing stays false, so every
            // call that passes the gate plays the alert again if it is on.
            if (showDialog) {
                errorDialog = new Dialog(context);
                errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                errorDialog.setContentView(R.layout.overlay_error);
                errorDialog.setCanceledOnTouchOutside(false);
                // The back key closes it like the close button.
                errorDialog.setCancelable(true);
                // A back-key cancel ends the same way as the close button and holds the message
                // back.
                errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        closedByUser = true;
                        dialogShowing = false;
                        alarmed = false;
                    }
                });

                ImageView close = errorDialog.findViewById(R.id.close_button);

                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        closedByUser = true;
                        dismissError();
                    }
                });

                AutoResizeTextView text = errorDialog.findViewById(R.id.error_message);

                // A resource title from showErrorResource wins over the text message.
                if (useTitleResId) {
                    text.setText(titleResId);
                } else {
                    text.setText(errorMessage);
                }

                text.resizeText();

                ErrorDialogManager.getInstance().dialogShowing = true;

                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // The dialog takes 85% of the screen width and 50% of its height, e.g. 1080 x 1920
                // pixels gives 918 x 960.
                int width = (int) (metrics.widthPixels * 0.85);
                int height = (int) (metrics.heightPixels * 0.5);
                if (errorDialog.getWindow() != null) {
                    errorDialog.getWindow().setLayout(width, height);
                }

                dialogShowing = true;
                errorDialog.show();
                // The timer of an earlier dialog the user closed must not close this one.
                if (closeTimer != null) {
                    closeTimer.cancel();
                }
                // A timeout of 0 leaves the dialog open until the user closes it.
                if (timeoutMillis != 0) {
                    // new Handler() binds to the calling thread's Looper, so displayError must run
                    // on a thread that has one, such as the main thread; the Timer thread posts
                    // through it so the dialog is closed there.
                    handler = new Handler();

                    closeRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Counts as a user close, so a timed-out message is held back like a
                            // closed one.
                            try {
                                closeTimer.cancel();
                                closedByUser = true;
                                dismissError();
                            } catch (Exception e) {
                                Logger.logSevere("Error", "Failed close error dialog", e);
                            }
                        }
                    };

                    closeTimer = new Timer();
                    closeTimer.schedule(new CloseTimerTask(), timeoutMillis);
                }
            }

            // MediaPlayer.create can return null, and that failure lands in the catch together
            // with the others.
            if (playAlert) {
                try {
                    MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.buzzer);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setLooping(false);
                    mediaPlayer.start();
                } catch (Exception e) {
                    Logger.logSevere("Error", "Failed to play alert sound", e);
                }
            }

            // True means the gate passed, even when neither a dialog nor a sound was produced.
            return true;
        }

        return false;
    }

    /**
     * Runs on the Timer's own thread and only hands closeRunnable to the Handler, where the dialog
     * is touched.
     */
    private class CloseTimerTask extends TimerTask {
        @Override
        public void run() {
            try {
                if (!handler.postDelayed(closeRunnable, 0)) {
                    Logger.logSevere("Error", "Failed to post close dialog runnable");
                }
            } catch (Exception e) {
                Logger.logSevere("Error", "Failed to post close dialog runnable", e);
            }
        }
    }

    public void showReconnecting(Context context) {
        // Only one spinner at a time; while it is up displayError shows nothing.
        if (!reconnecting) {
            reconnectDialog = new ProgressDialog(context);
            reconnectDialog.setMessage("Reconnecting to device");
            reconnectDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            reconnectDialog.setCancelable(true);
            reconnectDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel reports the connection as lost before closing the spinner.
                    BluetoothManager.getInstance().onConnectionLost();
                    dismissReconnecting();
                }
            });

            reconnecting = true;

            reconnectDialog.show();
        }
    }

    public void dismissReconnecting() {
        if (reconnecting) {
            reconnectDialog.dismiss();
            reconnecting = false;
        }
    }
}
