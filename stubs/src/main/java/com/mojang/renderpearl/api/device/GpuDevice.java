// Stand-in for the render library's device: it makes buffers, textures, views and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

public interface GpuDevice {
    /** Usage bits of textures as the library numbers them. */
    int USAGE_TEXTURE_BINDING = 4;
    int USAGE_RENDER_ATTACHMENT = 8;

    GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data);

    GpuTexture createTexture(Supplier<String> label, int usage, GpuFormat format, int width, int height,
                             int depthOrLayers, int mipLevels);

    GpuTextureView createTextureView(GpuTexture texture);

    CommandEncoder createCommandEncoder();
}
