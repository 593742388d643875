/*
 * Stand-in for Minecraft's Camera (plain stand-in of the host, see README): a mixin target; the host renders nothing.
 * It takes the eye position and rotation of the entity it was set up from; its field of view is the default 70 degrees.
 * The fluid it is in is the fluid at its position (for fog).
 */
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private boolean initialized;
    private Entity entity;
    private float xRot;
    private float yRot;
    private final float fov = 70.0F;
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public void setup(final Entity entity) {
        this.entity = entity;
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.position = entity.getEyePosition();
        // Looking along -Z turned by the yaw (0 faces south, +Z) and the pitch (positive looks down)
        this.rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot), -(float) Math.toRadians(xRot), 0.0F);
        this.initialized = true;
    }

    /// The entity the camera was set up from, or null.
    public Entity entity() {
        return entity;
    }

    public FogType getFluidInCamera() {
        if (!initialized) {
            return FogType.NONE;
        }
        final FluidState fluid = entity.level().getFluidState(BlockPos.containing(position));
        // Any water or lava in the block counts, unlike Minecraft, which also compares the camera
        // height with the fluid surface.
        return fluid.is(FluidTags.WATER) ? FogType.WATER : fluid.is(FluidTags.LAVA) ? FogType.LAVA : FogType.NONE;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public float getFov() {
        return fov;
    }
}
