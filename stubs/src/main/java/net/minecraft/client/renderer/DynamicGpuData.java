/*
 * Stand-in for Minecraft's DynamicGpuData (plain stand-in of the host, see README): writes the per-draw transforms
 * (model-view matrix, colour modulator, model offset, texture matrix; std140, 160 bytes) into a fresh uniform slice.
 */
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class DynamicGpuData {
    private static final int TRANSFORM_SIZE = 64 + 16 + 16 + 64;

    /// The transforms with a white modulator and no offset.
    public GpuBufferSlice writeTransform(final Matrix4f modelView, final Matrix4f textureMatrix) {
        return writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), textureMatrix);
    }

    public GpuBufferSlice writeTransform(final Matrix4f modelView, final Vector4f colorModulator, final Vector3f modelOffset,
                                         final Matrix4f textureMatrix) {
        final GpuBufferSlice slice = new GpuBufferSlice(TRANSFORM_SIZE);
        try (GpuBufferSlice.MappedView view = slice.map(false, true)) {
            final ByteBuffer data = view.data();
            modelView.get(0, data);
            colorModulator.get(64, data);
            modelOffset.get(80, data);
            textureMatrix.get(96, data);
        }
        return slice;
    }
}
