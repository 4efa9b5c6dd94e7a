// Stand-in for the render library's error when the GPU device is lost.
package com.mojang.renderpearl.api.device;

public class GpuDeviceLossException extends RuntimeException {
    public GpuDeviceLossException(String message) {
        super(message);
    }
}
