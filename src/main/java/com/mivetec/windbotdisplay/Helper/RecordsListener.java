/*
 * Callback that receives the full list of measurements once they have loaded.
 */
package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Measurement;
import java.util.ArrayList;

public interface RecordsListener {
    void onRecordsLoaded(ArrayList<Measurement> records);
}
