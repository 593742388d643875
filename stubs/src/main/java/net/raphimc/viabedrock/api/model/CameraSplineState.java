/*
 * Replacement of extended ViaBedrock's CameraSplineState, written from the mod's calls: a camera path through points
 * over duration seconds, elapsed seconds in when sent, for the camera instruction of a sequence, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;

public record CameraSplineState(long sequence, List<CameraPose.Vector> points, float duration, float elapsed) {
    public static final Type<CameraSplineState> TYPE = new Type<>(CameraSplineState.class) {
        @Override
        public CameraSplineState read(final ByteBuf buffer) {
            return new CameraSplineState(buffer.readLong(), ModelSupport.readList(buffer, ModelSupport::readVector), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final CameraSplineState value) {
            buffer.writeLong(value.sequence());
            ModelSupport.writeList(buffer, value.points(), ModelSupport::writeVector);
            buffer.writeFloat(value.duration());
            buffer.writeFloat(value.elapsed());
        }
    };

    public CameraSplineState {
        points = List.copyOf(points);
    }
}
