package dev.quanovan.bridge;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

/** The Vulkan device owning a texture, reachable from the engine's texture wrapper. */
public interface VulkanTextureAccess {
    /**
     * The prefixed name keeps this accessor from colliding with members of the texture class.
     */
    VulkanDevice quanoVan$device();
}
