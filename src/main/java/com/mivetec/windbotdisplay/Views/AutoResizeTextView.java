package com.mivetec.windbotdisplay.Views;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A TextView whose text size is fitted to its size: the largest size at which every line of the
 * text fits the view's width and height. The size is fitted when resizeText is called and when
 * the view changes size, and kept while the text changes, so a caller can size the view for the
 * widest value it expects. A scale-off string, when set, is fitted instead of the text. Linked
 * views are given the same size. A view that is not scalable uses its non-scalable size.
 */
public class AutoResizeTextView extends TextView {

    /**
     * Floor of the search. It is returned even when text at that size does not fit.
     */
    private static final float MIN_TEXT_SIZE_PX = 1f;

    private boolean scalable = true;
    /**
     * -1 means unset. Values of 0 or less are never applied, so the current size stays.
     */
    private float nonScalableSize = -1f;
    private String scaleOffString;
    private final ArrayList<AutoResizeTextView> linkedViews = new ArrayList<>();
    // Set while no size could be fitted yet (no room, or nothing to fit); the next layout or text
    // change fits it.
    private boolean needsResize = true;
    /**
     * Set around this view's own size changes, so onTextChanged does not start a fit then.
     */
    private boolean resizing = false;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Turns fitting on or off; off uses the non-scalable size when one was given. */
    public void setScalable(boolean scalable) {
        this.scalable = scalable;
        if (!scalable) {
            applyNonScalableSize();
        } else {
            resizeText();
        }
    }

    /** The text size, in pixels, used while the view is not scalable. */
    public void setNonScalableSize(int size) {
        this.nonScalableSize = size;
        if (!scalable) {
            applyNonScalableSize();
        }
    }

    /** Fits this string instead of the text, so the size does not depend on the text shown. */
    public void setScaleOffString(String scaleOffString) {
        this.scaleOffString = scaleOffString;
        resizeText();
    }

    /** The linked view is given this view's text size each time this view is fitted. */
    public void addLinkedView(AutoResizeTextView view) {
        // Links are one-way and copy only the size, not a fit, so linking two views to each other
        // cannot recurse.
        if (view != null && view != this && !linkedViews.contains(view)) {
            linkedViews.add(view);
        }
    }

    /** Same as addLinkedView. */
    public void linkTextSize(AutoResizeTextView view) {
        addLinkedView(view);
    }

    /** Same as resizeText: fits this view and gives its size to the linked views. */
    public void resizeLinkedViews() {
        resizeText();
    }

    /** Same as resizeText. */
    public void autoResize() {
        resizeText();
    }

    /**
     * Fits the text size to the view's current size and gives it to the linked views. When the
     * view has no size yet, it is fitted once it is laid out.
     */
    public void resizeText() {
        if (!scalable) {
            applyNonScalableSize();
            return;
        }
        // Compound padding includes any compound drawables, so this is the space left for the text
        // itself.
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence fitText = scaleOffString != null ? scaleOffString : getText();
        // With no room or nothing to fit, the current size is kept and the next layout tries
        // again.
        if (width <= 0 || height <= 0 || fitText == null || fitText.length() == 0) {
            needsResize = true;
            return;
        }
        float size = fittedSize(fitText.toString(), width, height);
        needsResize = false;
        resizing = true;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        resizing = false;
        for (AutoResizeTextView view : linkedViews) {
            // Non-scalable linked views keep their own size. A scalable one takes this size
            // without a check against its own text, which may then not fit its width.
            if (view.scalable) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // Marked fitted, so its own next layout does not refit it and undo the shared
                // size.
                view.needsResize = false;
            }
        }
    }

    private void applyNonScalableSize() {
        if (nonScalableSize > 0) {
            resizing = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, nonScalableSize);
            resizing = false;
        }
    }

    // Largest size (binary search, in pixels) at which each line's width fits the width and all
    // the lines fit the height.
    private float fittedSize(String text, int width, int height) {
        // Limit -1 keeps trailing empty lines, so "12\n" counts as two lines.
        String[] lines = text.split("\n", -1);
        // minLines raises the count. One line of text in a view with minLines 2 is fitted to half
        // the height.
        int lineCount = Math.max(lines.length, Math.max(1, getMinLines()));
        TextPaint paint = new TextPaint(getPaint());
        float low = MIN_TEXT_SIZE_PX;
        // No size above the height in pixels can fit one line, so the height is the upper bound.
        float high = height;
        if (!fits(paint, lines, lineCount, low, width, height)) {
            return low;
        }
        // Stops within 0.5 px and returns low, which is always a size that fit. A 100 px height
        // takes about 8 steps.
        while (high - low > 0.5f) {
            float mid = (low + high) / 2f;
            if (fits(paint, lines, lineCount, mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private boolean fits(TextPaint paint, String[] lines, int lineCount, float size, int width, int height) {
        paint.setTextSize(size);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Lines are measured whole and never wrapped. Text that relies on wrapping is fitted as
        // one long line.
        float lineHeight = (metrics.descent - metrics.ascent) * getLineSpacingMultiplier() + getLineSpacingExtra();
        if (lineHeight * lineCount > height) {
            return false;
        }
        for (String line : lines) {
            if (paint.measureText(line) > width) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only marks the view here. The fit runs in onLayout, once the new size is in place.
        if (w != oldw || h != oldh) {
            needsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsResize) {
            resizeText();
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Only a view that has not been fitted yet is fitted to new text; a fitted size is kept.
        if (needsResize && !resizing && getWidth() > 0) {
            resizeText();
        }
    }
}
