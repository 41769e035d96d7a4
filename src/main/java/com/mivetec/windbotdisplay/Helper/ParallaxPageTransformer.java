/*
 * Page transformer that scrolls each page's content by its width times its position.
 */
package com.mivetec.windbotdisplay.Helper;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPageTransformer implements ViewPager.PageTransformer
{
    @Override
    public void transformPage(View view, float position)
    {
        if (position < 0)
        {
            view.setScrollX((int) (view.getWidth() * position));
        }
        else if (position > 0)
        {
            // Negating both the argument and the result gives width times position, e.g. width
            // 1000 at 0.25 scrolls 250.
            view.setScrollX(-(int) (view.getWidth() * -position));
        }
        else
        {
            view.setScrollX(0);
        }
    }
}
