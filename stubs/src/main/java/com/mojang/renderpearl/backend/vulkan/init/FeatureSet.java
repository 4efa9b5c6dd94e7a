// Stand-in for the render library's Vulkan feature set: a named group of extensions (and device features)
// that the device enables only when all of them are offered.
package com.mojang.renderpearl.backend.vulkan.init;

import java.util.Set;

public record FeatureSet(String name, Set<String> extensions, Set<String> features) {
}
