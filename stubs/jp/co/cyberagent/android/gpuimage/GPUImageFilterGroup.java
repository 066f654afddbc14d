package jp.co.cyberagent.android.gpuimage;

import java.util.List;

/** Stand-in for the GPU image renderer's GPUImageFilterGroup, which can't run here: a filter that changes nothing. */
public class GPUImageFilterGroup extends GPUImageFilter
{
    public GPUImageFilterGroup(List<GPUImageFilter> filters)
    {
    }
}
