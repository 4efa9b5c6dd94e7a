package dev.quanovan.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanGpuTexture;

import dev.quanovan.bridge.VulkanTextureAccess;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Lets the Metal interop reach the Vulkan device that owns a texture. */
@Mixin(VulkanGpuTexture.class)
public abstract class VulkanGpuTextureMixin implements VulkanTextureAccess {
    @Shadow
    @Final
    private VulkanDevice device;

    @Override
    public VulkanDevice quanoVan$device() {
        return this.device;
    }
}
