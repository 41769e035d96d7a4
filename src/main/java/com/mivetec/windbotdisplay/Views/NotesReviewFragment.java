/*
 * Shows the annotations the shared data store delivers as a list of rows, lets the user remove one
 * by long-pressing its row, and exports the store's annotations to a CSV file on external storage.
 * Becoming visible registers the fragment as a store listener and asks for samples. The store
 * answers through onSamplesReceived, which replaces the static notes list and rebuilds the
 * adapter, and onUpdate repeats the request. Export runs in order: the write-storage permission
 * check, then a filename dialog, then a background task that writes the file. The error dialog
 * manager is suppressed while that dialog is open.
 */
package com.mivetec.windbotdisplay.Views;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivetec.common.model.Annotation;
import com.mivetec.windbotdisplay.Helper.ErrorDialogManager;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.Helper.Refreshable;
import com.mivetec.windbotdisplay.Helper.SamplesListener;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.api.DataStore;
import com.mivetec.windbotdisplay.settings.Settings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotesReviewFragment extends Fragment implements Refreshable, SamplesListener {
    
    /**
     * Static, so it is shared by every instance of this fragment. Each delivery replaces it with
     * the newly received list, and row long-presses read it by position.
     */
    public static ArrayList<Annotation> notes = new ArrayList<Annotation>();
    private ListView listView;
    private NotesReviewFragment.NotesAdapter adapter;
    
    // Storage Permissions
    private static String[] storagePermissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    
    
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        
        // Registration follows the page's visibility, so only a visible page gets store updates,
        // and each time it is shown its list is reloaded.
        if(visible) {
            
            // Register for Data
            DataStore.getInstance().addListener(this);
            
            loadNotes();
            
        }
        else {
    
            // UnRegister for Data
            DataStore.getInstance().removeListener(this);
            
            
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notes_review, parent, false);
    
        this.listView = (ListView) v.findViewById(R.id.notes_list_view);
    
        // Only sends a local broadcast with the action "note_requested". The fragment itself
        // creates no note here.
        v.findViewById(R.id.add_note_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent("note_requested");
                android.support.v4.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
        });
    
        v.findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportNotes();
            }
        });
    
        // Runs after listView is assigned, because onSamplesReceived sets the adapter on it.
        loadNotes();
        
        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A page destroyed while shown never gets the hint that removes its store listener.
        DataStore.getInstance().removeListener(this);
    }
    
    private void exportNotes() {
        
        // Only the write permission is checked, though both storage permissions are requested
        // below.
        int permission = android.support.v4.app.ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        
        if(permission != PackageManager.PERMISSION_GRANTED) {
    
            // Runtime requests exist from M onward. On older versions nothing is requested here
            // and the tap has no visible effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Both branches request the same two permissions with request code 1, and
                // onRequestPermissionsResult handles the answer.
                if (!shouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requestPermissions(
                        storagePermissions,
                        1
                               );
                } else {
                    requestPermissions(
                        storagePermissions,
                        1);
    
                }
            }
        }
        else {
            
            // Launch Dialog
            showFilenameDialog();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the one used in exportNotes. The result checked is the one for
        // the write permission, wherever it stands in the request.
        int write = java.util.Arrays.asList(permissions).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Ignores other request codes and results that lack an entry for the write permission,
        // such as an empty result from an interrupted request.
        if (requestCode == 1 && write >= 0 && grantResults.length > write) {
            if (grantResults[write] == PackageManager.PERMISSION_GRANTED) {
                
                // Launch Dialog
                showFilenameDialog();
    
            } else if (requestCode == 1) {
                // A denial shows an error through the manager, and the user must tap export again
                // to retry.
                if (grantResults[write] == PackageManager.PERMISSION_DENIED) {
    
                    ErrorDialogManager.getInstance().showError(
                        "Permission required to\nwrite to file.",
                        5000L,
                        true,
                        true,
                        false);
    
                    ErrorDialogManager.getInstance().displayError(getActivity());
                    
                }
            }
        }
    }
    
    private void loadNotes() {
        // Passes this fragment as the SamplesListener, so the result arrives in onSamplesReceived.
        DataStore.getInstance().loadSamples(this);
    }
    
    
    private void showFilenameDialog() {
        
        final Dialog dialog;
        
        // Prepare dialog
        dialog = new Dialog(getActivity());
    
        // The title feature must be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.filename_picker);
    
        // Prevent closing
        dialog.setCanceledOnTouchOutside(false);
        // Outside touches are ignored, but the back key still cancels and so runs the cancel
        // listener set below.
        dialog.setCancelable(true);
    
        // Get the controls
        ImageView close;
        final EditText input;
        final Button export;
        
        // Filename dialog
        close = (ImageView) dialog.findViewById(R.id.close_button);
        input = (EditText) dialog.findViewById(R.id.text_input);
        export = (Button) dialog.findViewById(R.id.export_button);
    
        // Prepare default filename
        Date date = new Date();
        // The default name is the word prefix plus date digits, a literal T, time digits and the
        // zone's short name. The pattern uses the default locale.
        String time = new SimpleDateFormat("yyyyMMdd'T'HHmmssz").format(date);
        String defaultText = String.format(
            Locale.getDefault(),
            "WindBot Display Notes - %s",
            time);
    
        input.setText(defaultText);
        
        // Enter in the field acts like the export button. It returns false so the key event still
        // reaches the EditText.
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                    keyCode == KeyEvent.KEYCODE_ENTER) {
                    
                    export.performClick();
                    
                }
                return false;
            }
        });
        
        // Every cancel path (close icon, back key, empty filename) goes through this listener. A
        // successful export dismisses instead and unsuppresses the manager itself.
        dialog.setOnCancelListener(ErrorDialogManager.getInstance().liftSuppressionOnCancel);
    
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        
        
        export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    
                String filename = input.getText().toString();
    
                // An empty name cancels the dialog first, so its cancel listener runs before the
                // error is queued and displayed. Whitespace-only names are not empty and pass.
                if(filename.equalsIgnoreCase("")) {
    
                    dialog.cancel();
    
                    ErrorDialogManager.getInstance().showError(
                        "Filename must not be empty",
                        5000L,
                        true,
                        true,
                        false);
    
                    ErrorDialogManager.getInstance().displayError(getActivity());
                }
                else {
    
                    // UnPause error manager
                    ErrorDialogManager.getInstance().setSuppressed(false);
        
                    // Close the dialog
                    dialog.dismiss();
    
                    // Save using params
                    new ExportNotesTask().execute(new String[]{filename});
                }
                
            }
        });
    
        // Pause error manager
        ErrorDialogManager.getInstance().setSuppressed(true);
        
        // Get the display metrics and state height
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        
        // The dialog takes 75% of the screen width and 40% of its height. For example, 1280×800
        // pixels gives 960×320.
        int dialogWidth = (int) (displayMetrics.widthPixels * 0.75);
        int dialogHeight = (int) (displayMetrics.heightPixels * 0.4);
        
        // Applied after setContentView and before show, so the window opens at this size.
        dialog.getWindow().setLayout(dialogWidth, dialogHeight);
        
        // Show the dialog
        dialog.show();
    }
    
    @Override
    public void onSamplesReceived(ArrayList<Annotation> annotations) {
        // The static list and the new adapter hold the same list object, so removal confirmation
        // and row binding read identical data.
        notes = annotations;
        
        // Uses the context from Settings rather than the activity for inflation and resources.
        adapter = new NotesReviewFragment.NotesAdapter(Settings.getInstance().context,R.layout.notes_review_row, annotations);
        listView.setAdapter(adapter);
        listView.invalidate();
    }
    
    @Override
    public void onUpdate() {
        loadNotes();
    }
    
    
    /**
     * Binds each annotation to a row showing its type icon, its time and its text, and wires a
     * long-press that asks to confirm removal.
     */
    class NotesAdapter extends ArrayAdapter<Annotation> {
        private ArrayList<Annotation> notes;
        private Context context;
        
        /**
         * Shows hours, minutes and seconds only, in 24-hour form and the default time zone.
         */
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        
        
        
        public NotesAdapter(Context context, int resource, ArrayList<Annotation> notes) {
            super(context,resource,notes);
            this.notes = notes;
            this.context = context;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;

            
            if (v == null) {
                LayoutInflater in = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row's root layout parameters are not applied
                // from the list.
                v = in.inflate(R.layout.notes_review_row, null);
            }

            // The listener is set again on every call, including recycled rows, so the position it
            // captures always matches the row's current binding.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    // The confirmation dialog is built on the Settings context, as is its message
                    // view.
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Settings.getInstance().context);

                    builder.setTitle("");

                    TextView textView = new TextView(Settings.getInstance().context);

                    // Reads the static list by position, so the row must still exist in the latest
                    // delivery. The note is kept, so YES removes it even if the list is refreshed
                    // while the dialog is open.
                    final Annotation note = NotesReviewFragment.notes.get(position);
                    textView.setText("Confirm remove note: " + note.getText() + " ?");
                    textView.setTextSize(20);
                    textView.setTextColor(Color.BLACK);
                    textView.setGravity(Gravity.CENTER);

                    builder.setView(textView);

                    builder.setPositiveButton(
                        "YES",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                removeNote(note);
                            }
                        });

                    builder.setNegativeButton(
                        "NO",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                    builder.show();


                    // Returns false, so the long click is not reported as consumed.
                    return false;
                }
            });

            // Reads the adapter's own list. After a delivery this is the same list as the static
            // notes.
            final Annotation annotation = notes.get(position);
            
            // For a null entry the row is returned without rebinding, so a recycled row keeps its
            // previous contents.
            if (annotation != null) {
                AutoResizeTextView timeText = (AutoResizeTextView) v.findViewById(R.id.time_text);
                final AutoResizeTextView notesText = (AutoResizeTextView) v.findViewById(R.id.notes_text);
                
                ImageView imageView = (ImageView) v.findViewById(R.id.icon);
                
                // On an e-ink display, automatic text scaling is turned off for both text views.
                if(Settings.getInstance().isEinkDisplay()) {
                    timeText.setScalable(false);
                    notesText.setScalable(false);
                }
                
                if (imageView != null) {
                    imageView.setImageBitmap(BitmapFactory.decodeResource(
                        NotesReviewFragment.this.getResources(),
                        Annotation.getIconResource(annotation.getType())));
                }
                
                
                timeText.linkTextSize(notesText);
                timeText.setScaleOffString(" 00:00:00.000 ");
                notesText.setText(annotation.getText());
                // The timestamp is taken as epoch milliseconds, and only its time of day is shown.
                timeText.setText(timeFormat.format(new Date(annotation.getTimestamp())));
            }
            return v;
        }
        
    }
    
    /**
     * A raw AsyncTask: the filename array goes in as Object[], and the result is always null.
     */
    private class ExportNotesTask extends AsyncTask {
        
        // Run on background thread
        @Override
        protected Object doInBackground(Object[] params) {
            
            // Write the data to the csv file
            return writeNotesCsv((String[]) params);
        }
    
        // Run on the Ui Thread prior to main task
        @Override
        protected void onPreExecute() {
        
            // Always call super
            super.onPreExecute();
        }
    
        // Run on the UI thread following main task
        @Override
        protected void onPostExecute(Object result) {
        
            // Call finish export
            finishExport((Void) result);
        }
        
        /**
         * Writes a separator hint line, the annotation header and then one row per annotation to
         * the named CSV file. Nothing is reported back to the caller.
         */
        protected Void writeNotesCsv(String... filenames) {
    
            // Name the worker thread after the task
            Thread.currentThread().setName(getClass().getName());
    
            // Get the notes
            ArrayList<Annotation> notes = DataStore.getInstance().getAnnotations(true);
            
            // Check that the device has notes
            if(notes == null) {
                // With no annotations list from the store, no file or folder is created.
                return null;
            }
            
            // Only the first name is used. The caller passes exactly one.
            String filename = filenames[0];
            
            // The folder sits at the root of external storage and is created, with any parents, if
            // missing.
            File dir = new File(Environment.getExternalStorageDirectory(), "Mivetec WindBot Display/");
    
            if(!dir.exists() && !dir.isDirectory()) {
                dir.mkdirs();
            }
            
            // The user's text plus ".csv" is the file name, so "notes" becomes notes.csv in that
            // folder.
            File f = new File(dir, String.format(
                Locale.getDefault(),"%s.csv", filename));
            
            // Ensure the file exists
            if (!f.exists()) {
                try {
                    f.createNewFile();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            
            BufferedWriter bw = null;
            
            try {
                // Opens in append mode, so exporting again under an existing name adds a second
                // "sep=," line, header and rows after the old content.
                bw = new BufferedWriter(new FileWriter(f, true));
            
                // Write sep=, line for excel ease of use
                bw.append("sep=,\n");
            
                // Write headers
                bw.append(Annotation.getCsvHeader());
                bw.newLine();
        
        
                // For each point, write to file on a new line
                for (int i = notes.size()-1; i >= 0; i--) {
                    bw.append(notes.get(i).toCsvRow());
                    bw.newLine();
                }
                bw.flush();
            
            } catch (IOException e) {
                // When the writer never opened, this returns early. The finally block still runs
                // but finds bw null.
                try {
                    e.printStackTrace();
                
                    // Close bufferedWriter
                    if(null != bw) {
                        bw.close();
                    }
                    else {
                        return null;
                    }
                
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            } finally {
            
                // Close the writer if it was opened
                if ( null != bw ) {
                    try {
                    
                        // close buffered writer
                        bw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    
        // Run on the UI thread
        protected void finishExport(Void result) {
            // Only calls the base onPostExecute, so the UI gets no completion notice from the
            // export.
            super.onPostExecute(result);
        }
    }

    private void removeNote(Annotation annotation) {
        // The store reports success as a boolean, and the outcome is only logged.
        if(DataStore.getInstance().removeAnnotation(annotation)) {
            Logger.logFinest(
                "Notes Review View Frag",
                "Successfully removed Annotation");
        }
        else {
            Logger.logSevere(
                "Notes Review View Frag",
                "Failed to remove Annotation");
        }
    }
}
