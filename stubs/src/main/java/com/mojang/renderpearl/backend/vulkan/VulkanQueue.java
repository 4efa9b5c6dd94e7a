// Stand-in for the render library's Vulkan queue. There is no Vulkan driver here, so no native queue.
package com.mojang.renderpearl.backend.vulkan;

import org.lwjgl.vulkan.VkQueue;

public final class VulkanQueue {
    VulkanQueue() {
    }

    public VkQueue vkQueue() {
        throw new IllegalStateException("The stand-in Vulkan queue has no native VkQueue: there is no Vulkan driver");
    }
}
