/*
 * Replacement of extended ViaBedrock's Entity, written from the mod's calls: one actor the translator tracks, with
 * its Bedrock runtime and unique ids, the Java entity id and uuid it is shown as, its bounding box dimensions (empty:
 * not sent), the runtime id of the actor it rides (0: none) and its seat there, its eye offset, and its Bedrock and
 * Java rotations (pitch, yaw, head yaw in degrees). The translator sets the changing state as packets arrive.
 */
package net.raphimc.viabedrock.api.model.entity;

import java.util.Optional;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public class Entity {
    private final long uniqueId;
    private final long runtimeId;
    private final int javaId;
    private final UUID javaUuid;
    private Dimensions boundingBoxDimensions = new Dimensions(Optional.empty(), Optional.empty());
    private long mountEntityRuntimeId;
    private Position3f riderSeatPosition;
    private float eyeOffset;
    private Position3f rotation = Position3f.ZERO;
    private Position3f javaRotation = Position3f.ZERO;

    public Entity(final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid) {
        this.uniqueId = uniqueId;
        this.runtimeId = runtimeId;
        this.javaId = javaId;
        this.javaUuid = javaUuid;
    }

    public long uniqueId() {
        return uniqueId;
    }

    public long runtimeId() {
        return runtimeId;
    }

    public int javaId() {
        return javaId;
    }

    public UUID javaUuid() {
        return javaUuid;
    }

    public Dimensions boundingBoxDimensions() {
        return boundingBoxDimensions;
    }

    public void setBoundingBoxDimensions(final Dimensions boundingBoxDimensions) {
        this.boundingBoxDimensions = boundingBoxDimensions;
    }

    public long mountEntityRuntimeId() {
        return mountEntityRuntimeId;
    }

    /// Seats the actor on the actor with that runtime id at the seat position (relative to the vehicle), or
    /// dismounts it (runtime id 0, seat null).
    public void setMount(final long mountEntityRuntimeId, final Position3f riderSeatPosition) {
        this.mountEntityRuntimeId = mountEntityRuntimeId;
        this.riderSeatPosition = riderSeatPosition;
    }

    public Optional<Position3f> riderSeatPosition() {
        return Optional.ofNullable(riderSeatPosition);
    }

    public float eyeOffset() {
        return eyeOffset;
    }

    public void setEyeOffset(final float eyeOffset) {
        this.eyeOffset = eyeOffset;
    }

    public Position3f rotation() {
        return rotation;
    }

    public void setRotation(final Position3f rotation) {
        this.rotation = rotation;
    }

    public Position3f javaRotation() {
        return javaRotation;
    }

    public void setJavaRotation(final Position3f javaRotation) {
        this.javaRotation = javaRotation;
    }

    /// Bounding box width and height as the server sent them.
    public record Dimensions(Optional<Float> width, Optional<Float> height) {
    }
}
