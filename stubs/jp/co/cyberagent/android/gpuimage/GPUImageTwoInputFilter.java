package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

/** Stand-in for the GPU image renderer's GPUImageTwoInputFilter, which can't run here: a filter that keeps no second image. */
public class GPUImageTwoInputFilter extends GPUImageFilter
{
    public void setBitmap(Bitmap bitmap)
    {
    }
}
