/*
 * Callback that receives a single Measurement when one record arrives.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Measurement;

public interface RecordListener {
    void onRecord(Measurement records);
}
