/*
 * Callback that receives the new boolean filter state when a toggle changes.
 */
package com.mivetec.windbotdisplay.Helper;

public interface ToggleListener {
    void onToggle(boolean filterState);
}
