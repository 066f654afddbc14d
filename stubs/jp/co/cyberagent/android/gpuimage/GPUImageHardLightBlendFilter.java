package jp.co.cyberagent.android.gpuimage;

/** Stand-in for the GPU image renderer's GPUImageHardLightBlendFilter, which can't run here: a filter that changes nothing. */
public class GPUImageHardLightBlendFilter extends GPUImageTwoInputFilter
{
}
