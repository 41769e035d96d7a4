package com.mivetec.windbotdisplay.settings.base;

/**
 * Callback for a change in a setting. The argument is the object that changed (a
 * {@link ListenerSetting}, a ViewSettings, ...), so one listener can tell its sources apart.
 */
public interface SettingsListener {

    /**
     * ListenerSetting calls this only after the new value is already stored.
     */
    void onChange(Object changed);
}
