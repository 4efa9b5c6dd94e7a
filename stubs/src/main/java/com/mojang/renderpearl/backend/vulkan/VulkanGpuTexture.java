// Stand-in for the render library's Vulkan texture: the device that made it and an image handle number.
// No pixels.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuTexture extends GpuTexture {
    private final VulkanDevice device;
    private final long image;

    VulkanGpuTexture(VulkanDevice device, long image, ImageCreateInfo info) {
        super(info.label, info.usage, info.format, info.width, info.height);
        this.device = device;
        this.image = image;
    }

    public long vkImage() {
        return image;
    }
}
