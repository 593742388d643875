/*
 * Stand-in for Minecraft's Entity (plain stand-in of the host, see README): position, rotation, size and identity.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static int nextId;
    private final int id = ++nextId;
    private final UUID uuid;
    private final Level level;
    private Vec3 position = Vec3.ZERO;
    private Vec3 oldPosition = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float yRotO;
    private final float width;
    private final float height;
    private final float eyeHeight;
    private boolean removed;

    public Entity(final Level level, final UUID uuid, final float width, final float height, final float eyeHeight) {
        this.level = level;
        this.uuid = uuid;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
    }

    public int getId() {
        return id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /// Moves the entity; the previous position is kept for interpolation.
    public void setPos(final double x, final double y, final double z) {
        oldPosition = position;
        position = new Vec3(x, y, z);
    }

    public void setRot(final float yRot, final float xRot) {
        this.yRotO = this.yRot;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Vec3 position() {
        return position;
    }

    public Vec3 getPosition(final float partialTick) {
        return new Vec3(
                oldPosition.x + (position.x - oldPosition.x) * partialTick,
                oldPosition.y + (position.y - oldPosition.y) * partialTick,
                oldPosition.z + (position.z - oldPosition.z) * partialTick
        );
    }

    public Vec3 getEyePosition(final float partialTick) {
        return getPosition(partialTick).add(0.0, eyeHeight, 0.0);
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public float getYRot(final float partialTick) {
        return yRotO + (yRot - yRotO) * partialTick;
    }

    public AABB getBoundingBox() {
        return new AABB(position.x - width / 2.0, position.y, position.z - width / 2.0,
                position.x + width / 2.0, position.y + height, position.z + width / 2.0);
    }

    public float maxUpStep() {
        return 0.6F;
    }

    public boolean canCollideWith(final Entity other) {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }
}
