package dev.quanovan.mixin;

import com.mojang.renderpearl.backend.vulkan.ImageCreateInfo;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import dev.quanovan.MetalExportScope;

import org.lwjgl.vulkan.EXTMetalObjects;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Asks for the image's MTLTexture to be exportable when it is created inside a
 * {@link MetalExportScope}: MoltenVK exports only the objects requested at creation.
 */
@Mixin(VulkanDevice.class)
public abstract class VulkanDeviceMetalExportMixin {
    @Inject(method = "createImage", at = @At("HEAD"))
    private void quanoVan$requestMetalTexture(
        final ImageCreateInfo info,
        final CallbackInfoReturnable<?> callback
    ) {
        // Every other image keeps its plain create info, so only the LOD targets carry the request.
        if (MetalExportScope.active()) {
            info.exportMetalObjectTypes.add(EXTMetalObjects.VK_EXPORT_METAL_OBJECT_TYPE_METAL_TEXTURE_BIT_EXT);
        }
    }
}
