/*
 * Holds a map mark with a separate mark type and an integer alpha. The constructor sets all three
 * once and they are only read back, so the stored type can differ from the mark's own type.
 */
package com.mivetec.windbotdisplay.Views.MapView.Implementation;

import com.mivetec.windbotdisplay.Views.MapView.model.MapMark;
import com.mivetec.windbotdisplay.Views.MapView.model.MarkType;

/**
 * Pairs a mark with its type and an alpha, fixed at construction.
 */
public class MarkEntry
{
    private MapMark mark;
    private MarkType type;
    private int alpha;

    public MarkEntry(MapMark mark, MarkType type, int alpha)
    {
        this.mark = mark;
        this.type = type;
        this.alpha = alpha;
    }

    public MapMark getMark() {
        return mark;
    }

    public MarkType getType() {
        return type;
    }

    public int getAlpha() {
        return alpha;
    }
}
