package com.mivetec.windbotdisplay.settings.drawer;

import android.support.v4.widget.DrawerLayout;
import android.widget.LinearLayout;

/**
 * A page that fills the settings drawer with its own content when the drawer is opened.
 */
public interface DrawerAttachable {

    /**
     * Called on opening; the page adds its views to drawerContent.
     */
    void openDrawer(DrawerLayout drawer, LinearLayout drawerContent);

}
