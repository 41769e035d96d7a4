/*
 * Single no-argument callback that an implementer runs when it is told to update.
 */
package com.mivetec.windbotdisplay.Helper;

public interface Refreshable {
    void onUpdate();
}
