/*
 * Exports the Metal handles behind Vulkan objects through VK_EXT_metal_objects. Both export
 * methods first pass requireSupported, then reach the owning VulkanDevice through the
 * VulkanTextureAccess cast. Each chains one export struct onto a VkExportMetalObjectsInfoEXT and
 * reads back the handle written into it. A zero handle throws IllegalStateException.
 */
package dev.quanovan;

import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.quanovan.bridge.VulkanTextureAccess;

import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.EXTMetalObjects;
import org.lwjgl.vulkan.VK11;
import org.lwjgl.vulkan.VkExportMetalCommandQueueInfoEXT;
import org.lwjgl.vulkan.VkExportMetalObjectsInfoEXT;
import org.lwjgl.vulkan.VkExportMetalTextureInfoEXT;

/**
 * Shares Vulkan objects with Metal on MoltenVK.
 *
 * <p>{@code VK_EXT_metal_objects} exports the {@code VkImage}'s own {@code MTLTexture} and the
 * graphics queue's {@code MTLCommandQueue}.
 */
public final class VulkanMetalInterop {

    private VulkanMetalInterop() {
    }

    /** Whether {@code texture} can be shared — the device opted into the extension. */
    public static boolean supported(GpuTexture texture) {
        // The pattern match fails first for null or non-Vulkan textures, giving false without
        // attempting the cast.
        return texture instanceof VulkanGpuTexture vk
                && ((VulkanTextureAccess) vk)
                        .quanoVan$device().vkDevice().getCapabilities().VK_EXT_metal_objects;
    }

    /**
     * The {@code MTLTexture} id backing {@code texture}'s image.
     */
    public static long exportTexture(GpuTexture texture) {
        VulkanGpuTexture vk = requireSupported(texture);
        VulkanDevice device = ((VulkanTextureAccess) vk).quanoVan$device();
        // The structs live on the LWJGL stack frame and are freed when the try block ends, so the
        // handle is read out before returning.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkExportMetalTextureInfoEXT tex = VkExportMetalTextureInfoEXT.calloc(stack)
                    .sType$Default()
                    .image(vk.vkImage())
                    .plane(VK11.VK_IMAGE_ASPECT_PLANE_0_BIT);
            // The texture request is linked through pNext; vkExportMetalObjectsEXT fills its
            // mtlTexture field in place.
            VkExportMetalObjectsInfoEXT info = VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(tex.address());
            EXTMetalObjects.vkExportMetalObjectsEXT(device.vkDevice(), info);
            // calloc zeroed mtlTexture, so zero after the call means nothing was exported.
            if (tex.mtlTexture() == 0L) {
                throw new IllegalStateException("MoltenVK did not export " + texture.getLabel());
            }
            return tex.mtlTexture();
        }
    }

    /** The {@code MTLCommandQueue} behind the engine's graphics queue. */
    public static long exportGraphicsQueue(GpuTexture textureOnDevice) {
        // The texture only serves to find the device; the queue exported is that device's graphics
        // queue.
        VulkanDevice device = ((VulkanTextureAccess) requireSupported(textureOnDevice)).quanoVan$device();
        try (MemoryStack stack = MemoryStack.stackPush()) {
            VkExportMetalCommandQueueInfoEXT queue = VkExportMetalCommandQueueInfoEXT.calloc(stack)
                    .sType$Default()
                    .queue(device.graphicsQueue().vkQueue());
            VkExportMetalObjectsInfoEXT info = VkExportMetalObjectsInfoEXT.calloc(stack)
                    .sType$Default()
                    .pNext(queue.address());
            EXTMetalObjects.vkExportMetalObjectsEXT(device.vkDevice(), info);
            // As with textures, the zeroed field stays zero when no queue was exported.
            if (queue.mtlCommandQueue() == 0L) {
                throw new IllegalStateException("MoltenVK did not export the graphics queue");
            }
            return queue.mtlCommandQueue();
        }
    }

    private static VulkanGpuTexture requireSupported(GpuTexture texture) {
        if (!supported(texture)) {
            throw new IllegalStateException("Not a Vulkan texture with VK_EXT_metal_objects: "
                    + (texture == null ? "null" : texture.getClass().getName()));
        }
        // supported has already matched this as a VulkanGpuTexture, so the cast cannot fail.
        return (VulkanGpuTexture) texture;
    }
}
