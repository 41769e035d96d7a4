/*
 * Keeps the numerical-page settings as a serializable singleton: a NumericalSettingsView selector,
 * a map from box id to NumericalBoxView, and a mode value. It is persisted through
 * SerializableSettings under "NUMERICAL_SETTINGS". Boxes are created lazily by setupView, which
 * also makes this object their listener. Changes reported back through onChange become
 * "numerical_box_modified" local broadcasts that name either a ViewSettings id or "all". load and
 * reset replace the static instance, not the object they run on, so callers must fetch
 * getInstance() again afterwards, as Settings.initialize does.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.mivetec.windbotdisplay.Activities.MainActivity;
import com.mivetec.windbotdisplay.Helper.Logger;
import com.mivetec.windbotdisplay.settings.base.ListenerSetting;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;
import com.mivetec.windbotdisplay.settings.options.NumericalBoxView;
import com.mivetec.windbotdisplay.settings.options.NumericalSettingsView;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NumericalSettings extends SerializableSettings implements SettingsListener, Serializable {

    /**
     * Replaced outright by reset and load, so any reference taken earlier keeps pointing at the
     * old object.
     */
    private static NumericalSettings instance = new NumericalSettings();

    @Override
    public Object readFromFile (Context c) {
        // Returns load's Boolean success flag, not the settings object that the base method
        // returns.
        return load(c);
    }

    public static int getTypeId() {
        return 2;
    }

    public int getVersion() {
        return 2;
    }

    public static void reset () {
        Logger.logInfo("Numerical Settings", "Resetting Numerical view settings");
        // The fresh object starts with an empty box map, mode 0 and no listener.
        instance = new NumericalSettings();
    }

    public static NumericalSettings getInstance () {return instance;}

    @Override
    public String getFileName () { return "NUMERICAL_SETTINGS";}

    private ListenerSetting viewFactory = new NumericalSettingsView(this);
    /**
     * Maps box id to NumericalBoxView and is filled only by setupView. It is not transient, so the
     * boxes are written out together with this object.
     */
    private Map<Integer, ListenerSetting> viewsByIndex = new HashMap<Integer, ListenerSetting>();
    private int mode = 0;

    /**
     * Creates the box for id on first use, then loads both the selector and the box. It then
     * registers this object as the box's listener and calls the box's onChange with this object.
     * Calling it again for the same id reuses the existing box.
     */
    public void setupView (Context context, int id) {
        if (!viewsByIndex.containsKey(id))
        {
            viewsByIndex.put(id, new NumericalBoxView(id, this));
        }
        viewFactory.load(context);
        viewsByIndex.get(id).load(context);
        viewsByIndex.get(id).setListener(this);
        ((NumericalBoxView)viewsByIndex.get(id)).onChange(this);
    }

    public int getCurrentSelection () {
        // The selector's current value is cast to int.
        return (int) viewFactory.getCurrent();
    }

    public View createView (Context context){
        return viewFactory.createView(context);
    }

    public int getPageCount() {return GeneralSettings.getInstance().getPageCount();}


    /**
     * id must already have been passed to setupView. Otherwise the map lookup returns null and the
     * call throws NullPointerException, and the same holds for every method below that takes a box
     * id.
     */
    public View getView(Context context, int id) {
        return viewsByIndex.get(id).createView(context);
    }

    public View getPrimaryView (Context context, int id){
        // The box's current value is cast to ViewSettings. Primary, secondary and tertiary views
        // come from its createView, getFirstView and getSecondView respectively.
        return ((ViewSettings)viewsByIndex.get(id).getCurrent()).createView(context);
    }

    public View getSecondaryView(Context context, int id) {
        return ((ViewSettings)viewsByIndex.get(id).getCurrent()).getFirstView(context);
    }

    public View getTertiaryView(Context context, int id) {
        return ((ViewSettings)viewsByIndex.get(id).getCurrent()).getSecondView(context);
    }

    /**
     * Transient, so a freshly loaded instance has no listener until setListener is called.
     */
    private transient SettingsListener listener;

    public void setListener(SettingsListener listener) {
        viewFactory.setListener(listener);
        this.listener = listener;
    }

    public void removeListener (SettingsListener listener) {
        if (this.listener != null) this.listener = null;
        viewFactory.removeListener(listener);
    }

    public void addViewListener (SettingsListener listener, int index) {
        viewsByIndex.get(index).setListener(listener);
    }

    public void removeViewListener (SettingsListener listener, int index) {
        viewsByIndex.get(index).removeListener(listener);
    }

    public void setMode(int mode) {
        // The mode value is not checked, and the listener receives the selector rather than this
        // object.
        this.mode = mode;
        if (listener != null) listener.onChange(viewFactory);
    }

    public int getMode() {return mode;}

    public int getSmoothingLength () {
        return GeneralSettings.getInstance().getSmoothingLength();
    }

    //Notification Changes for change in numerical boxes

    @Override
    public void onChange(Object changed) {
        // A ViewSettings whose getIdString() is "x" broadcasts target "x". A NumericalBoxView
        // change is ignored, and anything else, including null, broadcasts "all".
        if (ViewSettings.class.isInstance(changed)) {
            notifyChange(((ViewSettings)changed).getIdString());
        } else if (!NumericalBoxView.class.isInstance(changed)) {
            notifyChange("all");
        }
    }

    public ViewSettings getViewSettings (String typeId, int boxId) {
        // The result of the box's getSetting(typeId) is cast to ViewSettings.
        return (ViewSettings) viewsByIndex.get(boxId).getSetting(typeId);
    }

    private void notifyChange (String target) {
        Logger.logFinest("Numerical Settings", "Notifying numerical box " + target + " of settings change");
        // Receivers registered with LocalBroadcastManager for this action read the "target" extra.
        // MainActivity.appContext must be set before any change is reported.
        Intent notification = new Intent("numerical_box_modified");
        notification.putExtra("sender_id", 999);
        notification.putExtra("target", target);
        LocalBroadcastManager.getInstance(MainActivity.appContext).sendBroadcast(notification);
    }

    public Boolean load(Context context) {
        // When reading fails, the base read first writes this object to the file, so a file exists
        // on the next start.
        Object settings = super.readFromFile(context);

        Boolean loaded = false;
        // On null, the static instance becomes a fresh default object and false is returned; the
        // object load ran on keeps its fields.
        if (settings == null) {
            Logger.logWarning("Numerical Settings", "Failed to load settings, resetting");
            instance = new NumericalSettings();
            loaded = false;
        } else {
            instance = (NumericalSettings) settings;
            loaded = true;
        }

        return loaded;
    }

    @Override
    public Boolean writeToFile (Context context) {
        // Overwrites the file in private mode with this object. Any exception is logged and yields
        // false, so callers must check the result.
        Boolean saved = false;
        try {
            FileOutputStream fOut = context.openFileOutput("NUMERICAL_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fOut);
            oos.writeObject(this);
            oos.close();
            fOut.close();
            saved = true;
        } catch (Exception e) {
            Log.e("Numerical Settings", "Failed to write settings to file");
            e.printStackTrace();
            saved = false;
        }
        Logger.logFinest("Numerical Settings", "Saved numerical settings: " + saved);
        return saved;
    }
}
