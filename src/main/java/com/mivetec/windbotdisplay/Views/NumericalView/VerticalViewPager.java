package com.mivetec.windbotdisplay.Views.NumericalView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that displays numerical views vertically rather than horizontally
 */


public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        // The true flag asks for pages to be drawn in reverse order, and the transformer remaps
        // the horizontal slide onto the vertical axis.
        setPageTransformer(true, new VerticalPageTransformer());
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
    }

    // Disable scrolling horizontally
    @Override
    public boolean canScrollHorizontally(int direction) {
        // Horizontal scrolling is reported as impossible so that parent views never hand
        // horizontal gestures to this pager.
        return false;
    }

    // Disable touch events for the ViewPager
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Swipes are ignored; pages change only through setCurrentItem, which the fragment's up
        // and down buttons call.
        return false;
    }

    // Disable touch interception for the ViewPager
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    private class VerticalPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View view, float position){

            // The position is the page offset from centre in page widths, so a value below -1 lies
            // wholly off the top.
            if(position < -1) { // [-Infinity, -1)
                // This page is off-screen.
                view.setAlpha(0);
            } else if( position <= 1) { // [-1, 1]

                // Pages reset to transparent when they left the screen must be made visible again
                // as they come back into range.
                view.setAlpha(1);

                // Counteract the default slide transition
                view.setTranslationX(view.getWidth() * -position);

                //set Y position to swipe in from top
                float yPosition = position * view.getHeight();
                // An offset of 0.5 on a 400 pixel page moves it 200 pixels down while the X
                // translation cancels the normal sideways shift.
                view.setTranslationY(yPosition);
            } else { // (1, +Infinity]
                // This page is off-screen.
                view.setAlpha(0);
            }
        }
    }
}
