package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the GPU image renderer's GPUImageSaturationFilter, which can't run here: a filter that changes nothing. */
public class GPUImageSaturationFilter extends GPUImageFilter
{
    public GPUImageSaturationFilter(float saturation)
    {
    }
}
