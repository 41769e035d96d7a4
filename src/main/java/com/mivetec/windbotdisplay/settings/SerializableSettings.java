/*
 * Base class for settings objects saved by Java serialization into an app-private file named by
 * getFileName(). readFromFile returns the deserialized object, or null after any failure; in that
 * case it first writes the current object so the file exists next time. writeToFile overwrites the
 * file and reports whether it succeeded.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;
import android.util.Log;

import com.mivetec.windbotdisplay.Helper.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class SerializableSettings implements Serializable {

    public abstract String getFileName();

    /**
     * Subclasses cast the returned Object themselves; this object's own fields are never changed
     * here.
     */
    public Object readFromFile (Context c) {
        Boolean loaded = false;
        FileInputStream in = null;
        ObjectInputStream oin = null;
        Object settings = null;
        try {
            in = c.openFileInput(getFileName());
            oin = new ObjectInputStream(in);
            settings = oin.readObject();
            oin.close();
            in.close();
            loaded = true;
        } catch (Exception e) {
            // The writeToFile called below may be a subclass override, and it writes this object's
            // current values over the unreadable or missing file.
            e.printStackTrace();
            //Do an "initial" write for resetting purposes
            writeToFile(c);
            if (oin != null) {
                try{
                    oin.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }

            if (in != null) {
                try{
                    in.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            loaded = false;
        }

        // Null is returned both after a failure and when the stored object was itself null.
        return loaded && settings != null ? settings : null;
    }

    public Boolean writeToFile (Context c) {
        Boolean saved = false;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            FileOutputStream fOut = c.openFileOutput(getFileName(), Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fOut);
            oos.writeObject(this);
            oos.close();
            fOut.close();
            saved = true;
        } catch (Exception e) {
            Log.e("Serializable Settings", "Failed to write settings to file");
            e.printStackTrace();
            saved = false;
        }
        Logger.logFinest("Serializable Settings", "Saved settings: " + saved);
        return saved;
    }

}
