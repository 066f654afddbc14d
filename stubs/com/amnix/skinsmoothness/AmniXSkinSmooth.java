package com.amnix.skinsmoothness;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Replacement for the AmniX skin smoothing library, which isn't served: it keeps a copy of the
 * stored bitmap, smooths it (each pixel mixed with the mean of it and its neighbours) and whitens
 * it, each by a level from 0 (unchanged) to 1.
 */
public class AmniXSkinSmooth
{
    private static final AmniXSkinSmooth instance = new AmniXSkinSmooth();
    private Bitmap stored;

    public static AmniXSkinSmooth getInstance()
    {
        return instance;
    }

    public void storeBitmap(Bitmap bitmap, boolean recycle)
    {
        stored = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if(recycle)
        {
            bitmap.recycle();
        }
    }

    public void initSdk()
    {
    }

    public void unInitSdk()
    {
    }

    public void startFullBeauty(float smoothLevel, float whiteLevel)
    {
        int w = stored.getWidth();
        int h = stored.getHeight();
        int[] pixels = new int[w * h];
        int[] result = new int[w * h];
        stored.getPixels(pixels, 0, w, 0, 0, w, h);
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                int r = 0, g = 0, b = 0, n = 0;
                for(int j = Math.max(0, y - 1); j <= Math.min(h - 1, y + 1); j++)
                {
                    for(int i = Math.max(0, x - 1); i <= Math.min(w - 1, x + 1); i++)
                    {
                        int c = pixels[j * w + i];
                        r += Color.red(c);
                        g += Color.green(c);
                        b += Color.blue(c);
                        n++;
                    }
                }
                int c = pixels[y * w + x];
                result[y * w + x] = Color.argb(Color.alpha(c), tone(Color.red(c), r / n, smoothLevel, whiteLevel),
                        tone(Color.green(c), g / n, smoothLevel, whiteLevel), tone(Color.blue(c), b / n, smoothLevel, whiteLevel));
            }
        }
        stored.setPixels(result, 0, w, 0, 0, w, h);
    }

    private static int tone(int value, int mean, float smoothLevel, float whiteLevel)
    {
        float smoothed = value + (mean - value) * smoothLevel;
        return Math.round(smoothed + (255 - smoothed) * whiteLevel);
    }

    public Bitmap getBitmapAndFree()
    {
        Bitmap result = stored;
        stored = null;
        return result;
    }
}
