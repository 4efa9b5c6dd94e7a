// Stand-in for the game's render target: a colour and a depth texture of one size, made on the device.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

public class RenderTarget {
    public int width;
    public int height;
    private final String label;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public RenderTarget(String label, int width, int height) {
        this.label = label;
        resize(width, height);
    }

    public void resize(int width, int height) {
        destroyBuffers();
        GpuDevice device = RenderSystem.getDevice();
        int usage = GpuDevice.USAGE_TEXTURE_BINDING | GpuDevice.USAGE_RENDER_ATTACHMENT;
        colorTexture = device.createTexture(() -> label + " / Color", usage, GpuFormat.RGBA8_UNORM, width, height, 1, 1);
        colorTextureView = device.createTextureView(colorTexture);
        // The depth texture is always made, with the same usage flags as the colour one; the
        // game's render target makes depth only when it is built to use depth.
        depthTexture = device.createTexture(() -> label + " / Depth", usage, GpuFormat.DEPTH32_FLOAT, width, height, 1, 1);
        depthTextureView = device.createTextureView(depthTexture);
        this.width = width;
        this.height = height;
    }

    public void destroyBuffers() {
        if (colorTexture != null) {
            colorTextureView.close();
            colorTexture.close();
            depthTextureView.close();
            depthTexture.close();
        }
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
