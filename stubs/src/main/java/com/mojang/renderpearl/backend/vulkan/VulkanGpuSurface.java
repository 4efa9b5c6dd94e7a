// Stand-in for the render library's Vulkan window surface: a ring of swapchain textures that frames
// acquire and present in turn. No window and no pixels.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;

public class VulkanGpuSurface {
    private final GpuTexture[] swapchain = new GpuTexture[3];
    private int current = -1;
    private long presented;

    public VulkanGpuSurface(VulkanDevice device, int width, int height) {
        for (int i = 0; i < swapchain.length; i++) {
            String label = "swapchain " + i;
            swapchain[i] = device.createTexture(() -> label, GpuDevice.USAGE_RENDER_ATTACHMENT,
                    GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        }
    }

    public void acquireNextTexture() {
        if (current >= 0) {
            throw new IllegalStateException("Swapchain texture " + current + " acquired twice");
        }
        current = (int) (presented % swapchain.length);
    }

    public void present() {
        if (current < 0) {
            throw new IllegalStateException("Present without an acquired swapchain texture");
        }
        current = -1;
        presented++;
    }
}
