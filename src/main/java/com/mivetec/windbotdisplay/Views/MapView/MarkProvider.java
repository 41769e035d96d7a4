/*
 * Declares a map-mark store: add a mark by source id, position, label and type, relabel or remove
 * marks by type, and list all marks.
 */
package com.mivetec.windbotdisplay.Views.MapView;

import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;

public interface MarkProvider
{
    public void addMark(int sourceId, double latitude, double longitude, String label, MarkType type);

    public void setMarkLabel(int sourceId, String label, MarkType type);

    public void removeMark(MarkType type);

    public MapMark[] getMarks();
}
