// Stand-in for the render library's Vulkan texture: the device that made it, an image handle number,
// and the Metal export requests it was created with. No pixels.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTexture;

import java.util.List;

public class VulkanGpuTexture extends GpuTexture {
    private final VulkanDevice device;
    private final long image;
    private final List<Integer> exportMetalObjectTypes;

    VulkanGpuTexture(VulkanDevice device, long image, ImageCreateInfo info) {
        super(info.label, info.usage, info.format, info.width, info.height);
        this.device = device;
        this.image = image;
        this.exportMetalObjectTypes = List.copyOf(info.exportMetalObjectTypes);
    }

    public long vkImage() {
        return image;
    }

    /** The Metal objects this image was created to export. */
    public List<Integer> exportMetalObjectTypes() {
        return exportMetalObjectTypes;
    }
}
