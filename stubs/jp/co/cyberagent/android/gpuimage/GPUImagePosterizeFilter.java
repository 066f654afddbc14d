package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the GPU image renderer's GPUImagePosterizeFilter, which can't run here: a filter that changes nothing. */
public class GPUImagePosterizeFilter extends GPUImageFilter
{
    public GPUImagePosterizeFilter(int colorLevels)
    {
    }
}
