// Stand-in for the game's shared bind group layouts.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.pipeline.BindGroupLayout;

import java.util.List;

public final class BindGroupLayouts {
    /** One texture, sampled as InSampler. */
    public static final BindGroupLayout IN_SAMPLER = new BindGroupLayout(List.of("InSampler"));

    private BindGroupLayouts() {
    }
}
