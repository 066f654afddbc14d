package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the GPU image renderer's GPUImageGaussianBlurFilter, which can't run here: a filter that changes nothing. */
public class GPUImageGaussianBlurFilter extends GPUImageFilter
{
    public GPUImageGaussianBlurFilter()
    {
    }

    public GPUImageGaussianBlurFilter(float blurSize)
    {
    }

    public void setBlurSize(float blurSize)
    {
    }
}
