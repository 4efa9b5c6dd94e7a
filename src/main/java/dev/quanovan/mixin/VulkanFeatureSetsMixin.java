/*
 * Appends one extra optional Vulkan feature set that lists VK_EXT_metal_objects, keeping every set
 * vanilla already returns.
 */
package dev.quanovan.mixin;

import com.mojang.renderpearl.backend.vulkan.VulkanFeatureSets;
import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds an optional feature set requesting {@code VK_EXT_metal_objects} for Metal interop. */
@Mixin(VulkanFeatureSets.class)
public abstract class VulkanFeatureSetsMixin {
    @Inject(method = "optionalFeatureSets", at = @At("RETURN"), cancellable = true)
    private static void quanoVan$addMetalInterop(
        final CallbackInfoReturnable<Set<FeatureSet>> callback
    ) {
        // Copied into a HashSet so the addition works whatever kind of set vanilla returned.
        final Set<FeatureSet> featureSets = new HashSet<>(callback.getReturnValue());
        // A named set whose first set holds only VK_EXT_metal_objects and whose second set is
        // empty.
        featureSets.add(new FeatureSet(
            "macos_voxel Metal interop",
            Set.of(
                "VK_EXT_metal_objects"
            ),
            Set.of()
        ));
        // Replaces the return value with the enlarged copy.
        callback.setReturnValue(featureSets);
    }
}
