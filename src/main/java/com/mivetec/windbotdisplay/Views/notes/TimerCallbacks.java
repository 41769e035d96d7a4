/*
 * Defines the callbacks a banner exposes to its host: a note-control listener, setting-kind
 * changes and teardown.
 */
package com.mivetec.windbotdisplay.Views.notes;

import com.mivetec.windbotdisplay.enums.SettingKind;

public interface TimerCallbacks {

    void setListener(NoteControl listener);

    void onSettingKindChanged(SettingKind kind);

    void onDestroy();

}
