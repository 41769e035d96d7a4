/*
 * Holds the signed-in user's identity, token and session expiry in one shared instance, and keeps
 * it in a private app file using Java serialization. updateFromUser or setCredentials fill the
 * fields, isLoggedIn checks the token and the expiry against the clock, and clearCredentials wipes
 * them. loadSettings swaps the shared instance for the one read from the file, so references taken
 * from getInstance before loading still point at the old object. If the read fails, the current
 * instance is written out instead, so the next load finds a file.
 */
package com.mivetec.windbotdisplay.settings;

import android.content.Context;

import com.mivetec.api.model.AccountDetails;
import com.mivetec.windbotdisplay.Helper.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

public class AccountSettings implements Serializable {

    /**
     * The shared instance. Because it is static it is not part of the serialized data, and
     * loadSettings replaces it with the deserialized copy.
     */
    private static AccountSettings me = new AccountSettings();

    private int userId;
    private String firstName;
    private String surname;
    private String email;
    private String token;
    /**
     * A null value means there is no session, and isSessionValid then reports the session as
     * expired.
     */
    private Date expiryDate;

    public static AccountSettings getInstance() {
        return me;
    }

    private AccountSettings() {

    }

    public String getFirstName() {
        return firstName;
    }

    public String getSurname() {
        return surname;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }

    /**
     * A session counts as valid only while the current time is strictly before the expiry. An
     * expiry equal to now already counts as invalid.
     */
    private boolean isSessionValid() {
        if (expiryDate == null) return false;
        long nowTime = System.currentTimeMillis();
        return nowTime < expiryDate.getTime();
    }

    public void updateFromUser(AccountDetails details, String token, Date expiryDate) {
        setCredentials(details.getId(), details.getFirst_name(), details.getSurname(), details.getEmail(), token, expiryDate);
    }

    /**
     * Overwrites every field, including userId, with no checks. Only expiryDate gets a default
     * when it is null.
     */
    public void setCredentials(int userId, String firstName, String surname, String email, String token, Date expiryDate) {
        this.userId = userId;
        this.firstName = firstName;
        this.surname = surname;
        this.email = email;
        this.token = token;

        if (expiryDate != null) {
            this.expiryDate = expiryDate;
        } else {
            // Expire under a hundred years from now...
            long nowTime = System.currentTimeMillis();
            // The L suffixes keep the product in long: 100·365·24·3600·1000 = 3,153,600,000,000
            // ms, which would overflow if computed in int.
            this.expiryDate = new Date(nowTime + 100L * 365L * 24L * 3600L * 1000L);
        }
    }

    /**
     * Both a non-null token and an unexpired session are required, so a token whose expiry is
     * cleared or past reads as logged out.
     */
    public boolean isLoggedIn() {
        return (token != null) && isSessionValid();
    }

    public void clearCredentials() {
        // -999 is the sentinel for "no user", since an int field cannot be null.
        this.userId = -999;
        this.firstName = null;
        this.surname = null;
        this.email = null;
        this.token = null;
        this.expiryDate = null;
    }

    /**
     * When the read succeeds, the shared instance is replaced and this object is left unchanged.
     * On any exception, including a missing file or a class mismatch, the method returns false and
     * the caller's current values stay in effect.
     */
    public Boolean loadSettings(Context context) {
        Boolean success = true;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("ACCOUNT_SETTINGS");
            ois = new ObjectInputStream(fis);
            AccountSettings settings = (AccountSettings) ois.readObject();
            AccountSettings.me = settings;
            ois.close();
            fis.close();

        } catch (Exception e) {
            success = false;
            e.printStackTrace();

            // Writes this instance, not the shared one, so the fallback file holds whatever the
            // caller's object contains.
            saveSettings(context);
            try {
                if (ois != null) {
                    ois.close();
                }
            } catch (Exception exception) {

            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception exception) {

            }
        }

        Logger.logFinest("Account Settings", "Loaded account settings: " + success);

        return success;
    }

    public Boolean saveSettings(Context context) {
        Boolean success = true;

        try {
            FileOutputStream fos = context.openFileOutput("ACCOUNT_SETTINGS", Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Serializes every instance field, including the token.
            oos.writeObject(this);
            oos.close();
            fos.close();

        } catch (Exception e1) {
            success = false;
            Logger.logSevere("Account Settings", "Failed to write settings to file");
            e1.printStackTrace();
        }

        Logger.logFinest("Account Settings", "Saved account settings: " + success);
        return success;
    }

}
