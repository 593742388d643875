/*
 * Stand-in for Minecraft's MappableRingBuffer (plain stand-in of the host, see README): a few buffers of one size used
 * in turn, so that the one written this frame is not the one the GPU still reads; rotating moves to the next.
 */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.util.function.Supplier;

public final class MappableRingBuffer implements AutoCloseable {
    private static final int BUFFER_COUNT = 3;
    private final String label;
    private final int usage;
    private final GpuBufferSlice[] buffers = new GpuBufferSlice[BUFFER_COUNT];
    private int current;
    private boolean closed;

    /// Buffers of the size in bytes, made for the usage flags.
    public MappableRingBuffer(final Supplier<String> label, final int usage, final int size) {
        this.label = label.get();
        this.usage = usage;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            buffers[i] = new GpuBufferSlice(size);
        }
    }

    public GpuBufferSlice currentBuffer() {
        if (closed) {
            throw new IllegalStateException(label + " is closed");
        }
        return buffers[current];
    }

    public void rotate() {
        current = (current + 1) % BUFFER_COUNT;
    }

    public int usage() {
        return usage;
    }

    @Override
    public void close() {
        closed = true;
    }
}
