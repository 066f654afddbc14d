package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

/** Stand-in for the GPU image renderer's GPUImage, which can't run here: it applies no filter and hands back a new copy of the image set. */
public class GPUImage
{
    private Bitmap image;

    public GPUImage(Context context)
    {
    }

    public void setImage(Bitmap bitmap)
    {
        image = bitmap;
    }

    public void setFilter(GPUImageFilter filter)
    {
    }

    public void deleteImage()
    {
        image = null;
    }

    public Bitmap getBitmapWithFilterApplied()
    {
        return image.copy(Bitmap.Config.ARGB_8888, true);
    }
}
