package com.mivetec.windbotdisplay.Helper;

import com.mivetec.common.model.Annotation;
import java.util.ArrayList;

/**
 * Callback receiving a batch of annotation samples.
 */
public interface SamplesListener {

    /**
     * @param samples List of samples being provided.
     */
    void onSamplesReceived(ArrayList<Annotation> samples);
}
