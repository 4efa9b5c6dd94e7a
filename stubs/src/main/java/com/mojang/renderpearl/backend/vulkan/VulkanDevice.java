// Stand-in for the render library's Vulkan device. No Vulkan driver exists here: the device keeps its
// buffers, textures and submits as bookkeeping objects, enables the optional feature sets whose
// extensions the stand-in driver offers (not VK_EXT_metal_objects: there is no MoltenVK), and has no
// native VkDevice behind it.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.lwjgl.vulkan.VkDevice;

public class VulkanDevice implements GpuDevice {
    /** The extensions the stand-in driver offers. */
    private static final Set<String> OFFERED_EXTENSIONS = Set.of("VK_KHR_swapchain", "VK_EXT_debug_utils");

    /** Asked for at creation, as the game's device does; nothing here reads it, there being no driver. */
    private final List<FeatureSet> enabledFeatureSets = VulkanFeatureSets.optionalFeatureSets().stream()
            .filter(set -> OFFERED_EXTENSIONS.containsAll(set.extensions()))
            .toList();
    private final VulkanQueue graphicsQueue = new VulkanQueue();
    private long images;

    public VkDevice vkDevice() {
        throw new IllegalStateException("The stand-in Vulkan device has no native VkDevice: there is no Vulkan driver");
    }

    public VulkanQueue graphicsQueue() {
        return graphicsQueue;
    }

    @Override
    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        return new GpuBuffer(label.get(), usage, data);
    }

    @Override
    public GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                                    int depthOrLayers, int mipLevels) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Texture size " + width + "x" + height);
        }
        return createImage(new ImageCreateInfo(label.get(), usage, format, width, height, depthOrLayers, mipLevels));
    }

    private VulkanGpuTexture createImage(ImageCreateInfo info) {
        return new VulkanGpuTexture(this, ++images, info);
    }

    @Override
    public GpuTextureView createTextureView(GpuTexture texture) {
        return new GpuTextureView(texture);
    }

    @Override
    public CommandEncoder createCommandEncoder() {
        return new VulkanCommandEncoder();
    }
}
