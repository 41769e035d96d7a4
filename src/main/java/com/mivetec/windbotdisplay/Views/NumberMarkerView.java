/*
 * Draws a label centred in a view: bold and green, with a small upward triangle near the bottom
 * edge, when selected, and normal dark gray otherwise. The text size is found by shrinking a
 * 200-unit paint one step at a time until a sizing string fits, and the label is drawn at that
 * size. setDisplayText replaces the sizing string and restarts that search.
 */
package com.mivetec.windbotdisplay.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;

import com.mivetec.windbotdisplay.R;

public class NumberMarkerView extends View {
    
    private Paint paint;
    private String label;
    /**
     * This string is only measured for sizing and never drawn.
     */
    private String text = "Remove 888";
    private Context context;
    private int number;
    
    /**
     * Starting values far above any fit force the shrink loop to run on the next draw.
     */
    float textHeight = 2000;
    float textWidth = 2000;
    
    private boolean selected;
    
    private boolean forceNoTriangle = false;
    
    public void setDisplayText(String newText) {
        this.text = newText;
        textHeight = 2000;
        textWidth = 2000;
        paint.setTextSize(200);
        invalidate();
    }
    
    @Override
    public void setSelected(boolean selected){
        this.selected = selected;
        invalidate();
    }
    
    public void setLabel(String label){
        this.label = label;
        invalidate();
    }
    
    public void setNumber(int number){
        this.number = number;
        invalidate();
    }
    
    /**
     * Does not invalidate, so the change shows on the next redraw.
     */
    public void setForceNoTriangle(boolean forceNoTriangle) {
        this.forceNoTriangle = forceNoTriangle;
    }
    
    public int getNumber(){
        return number;
    }
    
    public NumberMarkerView(Context context, String label, boolean selected, int number){
        super(context);
        this.context = context;
        
        paint = new Paint();
        
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(200);
        
        this.selected = selected;
        this.label = label;
        this.number = number;
    }
    
    @Override
    public void onDraw(Canvas canvas){
        // Integer division happens before the conversion to float, so a 401-pixel width gives a
        // centre of 200.
        float centerX = getMeasuredWidth()/2;
        float centerY = getMeasuredHeight()/2;

        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // Shrink the text until the sizing text fits the view
        while (textHeight > (centerY*0.6) || textWidth > (getMeasuredWidth()*0.8)){
            Rect textBox = new Rect();
            paint.getTextBounds(text,0,text.length(),textBox);

            textHeight = textBox.height();
            textWidth = textBox.width();

            paint.setTextSize(paint.getTextSize() - 1f);
        }
        
        
        if(selected){
            int color = getResources().getColor(R.color.start_green );
            paint.setColor(color);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            if (!forceNoTriangle) {
                // For a height of 300 this gives a triangle 60 wide and 50 high, centred at y 250,
                // so it spans y 225 to 275.
                float triangleWidth = getMeasuredHeight()/5;
                float triangleHeight = getMeasuredHeight()/6;

                canvas.drawPath(buildTrianglePath(triangleHeight,triangleWidth,centerX,getMeasuredHeight() -
                                                                                     ((triangleHeight/2f)*2)),paint);
            }
        }
        else{
            int color = getResources().getColor(R.color.yb_dark_gray);
            paint.setColor(color);
    
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        
        
        Rect textBox = new Rect();
        paint.getTextBounds(label,0,label.length(),textBox);
        
        textHeight = textBox.height();
        textWidth = textBox.width();
        
        // The label is centred horizontally from its bounds width. Its baseline sits a third of
        // its height below the vertical centre.
        canvas.drawText(label,centerX - (textWidth/2f),centerY + (textHeight/3f),paint);
    }
    
    
    /**
     * Builds a triangle whose box is centred on (x, y), with the apex at the top middle and the
     * base along the bottom.
     */
    private Path buildTrianglePath(float height,float width,float x, float y){
        float xOffset = x-(width/2f);
        float yOffset = y-(height/2f);
        
        Path trianglePath = new Path();
        
        trianglePath.rewind();
        trianglePath.moveTo(xOffset + 0, yOffset + height);
        trianglePath.lineTo(xOffset + width / 2f, yOffset+0 );
        trianglePath.lineTo(xOffset + width, yOffset + height);
        trianglePath.lineTo(xOffset + 0,yOffset + height);
        
        return trianglePath;
    }
}
