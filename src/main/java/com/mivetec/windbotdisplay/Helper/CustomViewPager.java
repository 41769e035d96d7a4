package com.mivetec.windbotdisplay.Helper;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's horizontal pager (R.id.container in activity_main). MainActivity uses only
 * what ViewPager already offers: the adapter, the offscreen limit, the page transformer, the
 * current item and page change listeners. The two constructors let it be inflated from XML.
 */
public class CustomViewPager extends ViewPager
{
    public CustomViewPager(Context context)
    {
        super(context);
    }

    /**
     * The layout inflater calls this two-argument constructor. Without it, activity_main cannot be
     * inflated.
     */
    public CustomViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
