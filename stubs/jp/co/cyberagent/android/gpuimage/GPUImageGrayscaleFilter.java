package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the GPU image renderer's GPUImageGrayscaleFilter, which can't run here: a filter that changes nothing. */
public class GPUImageGrayscaleFilter extends GPUImageFilter
{
}
