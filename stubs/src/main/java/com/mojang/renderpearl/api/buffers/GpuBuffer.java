// Stand-in for the render library's GPU buffer: a bookkeeping object holding a copy of its data.
package com.mojang.renderpearl.api.buffers;

import com.mojang.renderpearl.util.UncheckedAutoCloseable;

import java.nio.ByteBuffer;

public class GpuBuffer implements UncheckedAutoCloseable {
    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(String label, int usage, ByteBuffer data) {
        this.label = label;
        this.usage = usage;
        // Copied, so the caller may reuse its buffer at once, as it may with a real upload.
        this.data = ByteBuffer.allocate(data.remaining()).put(data.duplicate()).flip().asReadOnlyBuffer();
    }

    public String label() {
        return label;
    }

    public int usage() {
        return usage;
    }

    public long size() {
        return data.capacity();
    }

    /** The uploaded bytes, read-only. */
    public ByteBuffer data() {
        return data.duplicate();
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
