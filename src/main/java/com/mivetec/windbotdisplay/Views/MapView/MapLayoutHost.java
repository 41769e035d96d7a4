package com.mivetec.windbotdisplay.Views.MapView;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

/**
 * Binds the map screen's add-mark button and builds its settings drawer.
 */
public interface MapLayoutHost
{
    public void setAddMarkButton(int buttonId);
    public void initLayout(Context context, LinearLayout layout, DrawerLayout drawer, LinearLayout container);
}
