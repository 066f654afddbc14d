/*
 * A view that stretches up to two bitmaps into one rectangle. Callers first fill in the size and
 * offset fields, then call setForeground. To repaint after swapping bitmaps they call doChange.
 */
package com.dalnevo.cartoonyourself;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the effect (bitmap) and then the line overlay (bitmap2) into bgRect, the place that
 * newW, newH, thisX and thisY give in the view.
 */
public class drawActivity extends View
{
    public Bitmap bitmap;
    public Bitmap bitmap2;
    public RectF bgRect;
    public boolean shouldDraw;
    public float newW;
    public float newH;
    public float thisX;
    public float thisY;
    public float scale;

    public drawActivity(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setForeground()
    {
        // The rectangle is fixed here, so later changes to newW, newH, thisX or thisY show only
        // after another setForeground.
        bgRect = new RectF(thisX, thisY, thisX + newW, thisY + newH);
        shouldDraw = true;
        invalidate();
    }

    public void doChange()
    {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Nothing is drawn before setForeground, which also keeps bgRect non-null below.
        if(shouldDraw)
        {
            if(bitmap != null)
            {
                // With a null source rectangle the whole bitmap is scaled to bgRect, whatever its
                // own size.
                canvas.drawBitmap(bitmap, null, bgRect, null);
            }
            if(bitmap2 != null)
            {
                canvas.drawBitmap(bitmap2, null, bgRect, null);
            }
        }
    }
}
