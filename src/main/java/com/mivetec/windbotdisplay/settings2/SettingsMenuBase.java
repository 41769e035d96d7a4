/*
 * Base for drawer menus. init stores the drawer and attaches the menu view into a container: it
 * opens the drawer, clears the container, wires the top buttons and lets the subclass fill its
 * sections. As a SettingsListener, onChange re-attaches the same view with the context and
 * container saved by init, so init must run first. Closing through the right top button
 * unregisters the subclass before closing the drawer.
 */
package com.mivetec.windbotdisplay.settings2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mivetec.windbotdisplay.Activities.GlobalSettingsActivity;
import com.mivetec.windbotdisplay.R;
import com.mivetec.windbotdisplay.settings.base.SettingsListener;

public abstract class SettingsMenuBase implements SettingsListener {
    protected Context context;
    private LinearLayout container, menuView;
    private DrawerLayout drawer;

    private void setDrawer(DrawerLayout drawer) {
        this.drawer = drawer;
    }

    public void init(Context context, DrawerLayout drawer, LinearLayout container, LinearLayout v) {
        setDrawer(drawer);
        attach(context, container, v);
    }

    private void attach(Context context, LinearLayout container, LinearLayout v) {
        this.context = context;
        this.container = container;
        this.menuView = v;
        // drawer must already be set, which init does before calling attach.
        openDrawer();
        container.removeAllViews();
        bindTopButtons(context, v);
        initLayout(context, v, drawer, container);
        // A view already inside a parent cannot be added to another, so it is detached first; this
        // also covers re-attaching after a change.
        if (v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        container.addView(v);
    }

    public abstract void initLayout(Context context, LinearLayout layout, DrawerLayout drawer, LinearLayout container);

    public abstract void unregister();

    /**
     * The changed object is ignored; the whole menu is rebuilt.
     */
    @Override
    public void onChange(Object o) {
        attach(context, container, menuView);
    }

    private void openDrawer() {
        drawer.openDrawer(GravityCompat.START);
    }

    private void closeDrawer() {
        unregister();
        if (drawer != null)
            drawer.closeDrawer(GravityCompat.START);
    }

    private void bindTopButtons(final Context c, LinearLayout v) {
        // Clears any click handler on the menu root.
        v.setOnClickListener(null);

        // A missing button id throws when its listener is set. The exception is logged; buttons
        // bound before it keep their handlers, and later ones stay unbound.
        try {
            // Finishes the hosting activity, so c must be an Activity.
            v.findViewById(R.id.top_button_left).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((Activity) c).finish();
                }
            });
            v.findViewById(R.id.top_button_left_2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.startActivity(new Intent(c, GlobalSettingsActivity.class));
                }
            });
            v.findViewById(R.id.top_button_right).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDrawer();
                }
            });
            v.findViewById(R.id.top_button_middle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (NullPointerException e) {
            Log.e("Options Controller", "Failed to find button views in settings menu", e);
        }
    }


}
