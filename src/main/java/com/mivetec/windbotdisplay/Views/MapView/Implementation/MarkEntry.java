package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;

/**
 * Pairs a mark with its type and an id, fixed at construction.
 */
public class MarkEntry
{
    private MapMark mark;
    private MarkType type;
    private int id;

    public MarkEntry(MapMark mark, MarkType type, int id)
    {
        this.mark = mark;
        this.type = type;
        this.id = id;
    }

    public MapMark getMark() {
        return mark;
    }

    public MarkType getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
