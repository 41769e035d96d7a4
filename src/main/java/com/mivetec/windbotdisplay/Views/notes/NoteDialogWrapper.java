/*
 * Shows the note dialog, optionally a time picker, and stores the chosen Annotation in DataStore.
 * The constructor registers a local receiver for "note_requested" broadcasts, which either save a
 * ready annotation or open the dialog at server time or at a given time; unregisterReceiver
 * removes it. showNoteDialogWithText and showTimePicker hand off to each other, passing the event
 * time and typed text along, and each turns ErrorDialogManager suppression on while shown and off
 * when a button closes it. Each annotation button goes through addAnnotationWithText, which
 * attaches a device id before saveAnnotation stores it.
 */
package com.mivetec.windbotdisplay.Views.notes;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.mivetec.common.model.Annotation;
import com.mivetec.common.model.AnnotationType;
import com.mivetec.windbotdisplay.Helper.Device;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.Views.AutoResizeTextView;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.enums.ConnectionType;
import com.mivetec.windbotdisplay.settings.DeviceSettings;
import com.mivetec.windbotdisplay.settings.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class NoteDialogWrapper extends ContextWrapper implements NoteHandler {

	/**
	 * Field initialisers run after super(base) and before this body, so noteReceiver already
	 * exists when it is registered.
	 */
	public NoteDialogWrapper(Context base) {
		super(base);

		LocalBroadcastManager.getInstance(this).registerReceiver(noteReceiver, new IntentFilter("note_requested"));
	}

	private BroadcastReceiver noteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A ready-made annotation is saved without showing a dialog; otherwise a missing or
			// zero "time" extra opens the dialog at server time, and any other value is taken as
			// epoch milliseconds.
			if (intent.hasExtra("annotation")) {
				saveAnnotation((Annotation) intent.getSerializableExtra("annotation"));
			} else {
				long eventTime = intent.getLongExtra("time", 0);
				if (eventTime == 0) {
					openNoteDialog();
				} else {
					showNoteDialogAt(eventTime);
				}
			}
		}
	};

	@Override
	public void unregisterReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(noteReceiver);
	}

	@Override
	public void openNoteDialog() {
		// A time of 0 from DataStore counts as no server time, and the device clock is used
		// instead.
		Date serverTime = DataStore.getInstance().getDateTime();
		if (serverTime.getTime() == 0) {
			serverTime = new Date();
		}
		showNoteDialog(serverTime);
	}

	public void showNoteDialogAt(long time) {
		showNoteDialog(new Date(time));
	}

	public void showNoteDialog(Date eventTime) {
		showNoteDialogWithText(eventTime, "");
	}

	/**
	 * inputText pre-fills the text field; the time picker passes it back so typed text survives a
	 * time change.
	 */
	public void showNoteDialogWithText(Date eventTime, String inputText) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.new_note_dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);

		// E-ink displays swap the standard start, finish and rounding views for e-ink versions and
		// turn off auto-resizing on each label.
		if (Settings.getInstance().isEinkDisplay()) {
			(dialog.findViewById(R.id.start_std)).setVisibility(View.GONE);
			(dialog.findViewById(R.id.finish_std)).setVisibility(View.GONE);
			(dialog.findViewById(R.id.rounding_std)).setVisibility(View.GONE);
			(dialog.findViewById(R.id.start_eink)).setVisibility(View.VISIBLE);
			(dialog.findViewById(R.id.finish_eink)).setVisibility(View.VISIBLE);
			(dialog.findViewById(R.id.rounding_eink)).setVisibility(View.VISIBLE);

			((AutoResizeTextView) dialog.findViewById(R.id.start_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.finish_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.poi_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.rounding_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.title)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.time_label_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.time_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.tack_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.gybe_text)).setScalable(false);
			((AutoResizeTextView) dialog.findViewById(R.id.cross_text)).setScalable(false);
		}

		// Shows only hours, minutes and seconds in the device's default time zone, so the date of
		// eventTime is not visible.
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

		((AutoResizeTextView)dialog.findViewById(R.id.time_text)).setText(dateFormat.format(eventTime));

		((ImageView) dialog.findViewById(R.id.cancel_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes without saving anything.
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_start_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each type button saves an annotation with no text at eventTime, then lifts
				// suppression and closes the dialog.
				addAnnotation(AnnotationType.START, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_finish_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.FINISH, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_mark_rounding_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.MARK_ROUNDING, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_cross_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.CROSS, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_tack_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.TACK, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_gybe_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.GYBE, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		(dialog.findViewById(R.id.add_generic_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				addAnnotation(AnnotationType.POINT_OF_INTEREST, eventTime);
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
			}
		});

		((dialog.findViewById(R.id.time_text))).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The current text goes with the picker so the rebuilt note dialog can show it
				// again.
				ErrorDialogManager.getInstance().setSuppressed(false);
				dialog.dismiss();
				showTimePicker(eventTime, ((EditText) dialog.findViewById(R.id.text_input)).getText().toString());
			}
		});

		final EditText textInput = (EditText) dialog.findViewById(R.id.text_input);
		textInput.setText(inputText);

		(dialog.findViewById(R.id.set_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty text saves a plain point of interest, the same as the generic button; any
				// other text is stored with it.
				if (textInput.getText() != null && !textInput.getText().toString().equalsIgnoreCase("")) {
					addAnnotationWithText(AnnotationType.POINT_OF_INTEREST, eventTime, textInput.getText().toString());
					ErrorDialogManager.getInstance().setSuppressed(false);
					dialog.dismiss();
				} else {
					addAnnotation(AnnotationType.POINT_OF_INTEREST, eventTime);
					ErrorDialogManager.getInstance().setSuppressed(false);
					dialog.dismiss();
				}
			}
		});

		//Handle enter key emulation
		textInput.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Enter on a hardware key or the keyboard's Done action both press the set button;
				// returning false leaves the event unconsumed.
				if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
						(actionId == EditorInfo.IME_ACTION_DONE)) {
					dialog.findViewById(R.id.set_button).performClick();
				}
				return false;
			}
		});

		Answers.getInstance().logContentView(new ContentViewEvent().putContentId("New note requested"));

		DisplayMetrics metrics =  getResources().getDisplayMetrics();
		// The dialog takes 85% of each screen dimension; on a 1080x1920 display that is 918x1632.
		int width = (int)(metrics.widthPixels*0.85);
		int height = (int)(metrics.heightPixels*0.85);

		// getWindow can return null, so the size is set only when a window exists.
		if (dialog.getWindow() != null) {
			dialog.getWindow().setLayout(width, height);
		}

		// Error dialogs are suppressed while a note dialog is open; every closing button and the
		// back key turn suppression off.
		ErrorDialogManager.getInstance().setSuppressed(true);
		dialog.show();
	}

	private void showTimePicker(final Date eventTime, final String inputText) {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.time_picker_dialog);
		dialog.setCanceledOnTouchOutside(false);
		// Not cancelable at all, so only its two buttons close it, and both reopen the note
		// dialog.
		dialog.setCancelable(false);

		if (Settings.getInstance().isEinkDisplay()) {
			((AutoResizeTextView) dialog.findViewById(R.id.title)).setScalable(false);
		}

		(dialog.findViewById(R.id.cancel_button)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel reopens the note dialog with the original time and the carried text.
				dialog.dismiss();
				ErrorDialogManager.getInstance().setSuppressed(false);
				showNoteDialogWithText(eventTime, inputText);
			}
		});

		(dialog.findViewById(R.id.set_button)).setOnClickListener(new OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
				int hour, minute;
				// getHour and getMinute exist from API 23 (M); older versions use the deprecated
				// getCurrentHour and getCurrentMinute.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
					hour = picker.getHour();
					minute = picker.getMinute();
				} else {
					hour = picker.getCurrentHour();
					minute = picker.getCurrentMinute();
				}

				// The picked time is placed on today's date in local time with seconds and
				// milliseconds cleared; picking 14:05 gives today at 14:05:00.000, whatever date
				// eventTime had.
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, hour);
				cal.set(Calendar.MINUTE, minute);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);


				long eventTime = cal.getTimeInMillis();
				dialog.dismiss();
				// Suppression is lifted here and set again when the rebuilt note dialog opens.
				ErrorDialogManager.getInstance().setSuppressed(false);
				showNoteDialogWithText(new Date(eventTime), inputText);

			}
		});

		Answers.getInstance().logContentView(new ContentViewEvent().putContentId("Custom note time requested"));

		DisplayMetrics metrics =  getResources().getDisplayMetrics();
		int width = (int)(metrics.widthPixels*0.85);
		int height = (int)(metrics.heightPixels*0.85);

		// On e-ink displays the picker is shorter, at 65% of screen height instead of 85%.
		if (Settings.getInstance().isEinkDisplay()) {
			height = (int)(metrics.heightPixels * 0.65);
		}

		if (dialog.getWindow() != null) {
			dialog.getWindow().setLayout(width, height);
		}

		ErrorDialogManager.getInstance().setSuppressed(true);
		dialog.show();
	}

	private void addAnnotation(AnnotationType annotationType, Date eventTime){
		addAnnotationWithText(annotationType, eventTime,null);
	}

	/**
	 * The loop keeps the last Bluetooth device in the sorted list, and only when there is none the
	 * last local one. For devices [Bluetooth 3, local 5, Bluetooth 7] the result is 7; for [local
	 * 5, local 6] it is 6. -999 marks that no device matched, and then the annotation gets no
	 * device id. A null text builds the annotation without text.
	 */
	private void addAnnotationWithText(AnnotationType annotationType, Date eventTime, String text){

		// Prefer a Bluetooth device, falling back to a local one.
		int selectedDevice = -999;
		ArrayList<Device> devices = DeviceSettings.getInstance().getSortedDevices();
		for (Device d : devices){
			selectedDevice = d.getDeviceConnection() == ConnectionType.BLUETOOTH ? d.getId() : selectedDevice;
		}
		if (selectedDevice == -999){
			for (Device d : devices){
				selectedDevice = d.getDeviceConnection() == ConnectionType.LOCAL ? d.getId() : selectedDevice;
			}
		}
		Annotation annotation;

		if (text == null) {
			annotation = new Annotation(eventTime.getTime(), annotationType);
		} else {
			annotation = new Annotation(eventTime.getTime(), text, annotationType);
		}
		if (selectedDevice == -999){
			// do nothing
		} else {
			annotation.setDeviceId(selectedDevice);
		}

		saveAnnotation(annotation);
	}


	/**
	 * A null annotation, such as from a broadcast whose annotation extra is null, is ignored; any
	 * other is added to DataStore.
	 */
	private void saveAnnotation(Annotation annotation) {
		if (annotation != null) {

			DataStore.getInstance().addAnnotation(annotation);

		}
	}
}
