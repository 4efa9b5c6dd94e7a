// Stand-in for the Vulkan image create info the device fills for each texture, with the export
// requests that a VkExportMetalObjectCreateInfoEXT in its pNext chain would carry.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

public final class ImageCreateInfo {
    public final String label;
    public final int usage;
    public final GpuFormat format;
    public final int width;
    public final int height;
    public final int depthOrLayers;
    public final int mipLevels;
    /** VK_EXPORT_METAL_OBJECT_TYPE_* bits chained onto the create info. */
    public final List<Integer> exportMetalObjectTypes = new ArrayList<>();

    public ImageCreateInfo(String label, int usage, GpuFormat format, int width, int height, int depthOrLayers,
                           int mipLevels) {
        this.label = label;
        this.usage = usage;
        this.format = format;
        this.width = width;
        this.height = height;
        this.depthOrLayers = depthOrLayers;
        this.mipLevels = mipLevels;
    }
}
