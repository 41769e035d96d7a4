package com.mivetec.windbotdisplay.Views.MapView;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

/**
 * Arranges the map screen's toolbar and drawer for a given layout mode.
 */
public interface MapLayoutHost
{
    public void setLayoutMode(int mode);
    public void initLayout(Context context, LinearLayout toolbarHolder, DrawerLayout drawer, LinearLayout toolbar);
}
