// Stand-in for the render library's list of optional Vulkan feature sets the device asks for.
package com.mojang.renderpearl.backend.vulkan;

import com.mojang.renderpearl.backend.vulkan.init.FeatureSet;

import java.util.Set;

public final class VulkanFeatureSets {
    private VulkanFeatureSets() {
    }

    /** The feature sets the device enables when the driver offers every extension of one. */
    public static Set<FeatureSet> optionalFeatureSets() {
        return Set.of(new FeatureSet("debug labels", Set.of("VK_EXT_debug_utils"), Set.of()));
    }
}
