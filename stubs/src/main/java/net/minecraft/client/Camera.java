/*
 * Stand-in for Minecraft's Camera (plain stand-in of the host, see README): a mixin target; the host renders nothing.
 * It takes the rotation of the entity it was set up from; its field of view is the default 70 degrees.
 */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;

public class Camera {
    private boolean initialized;
    private float xRot;
    private float yRot;
    private final float fov = 70.0F;

    public void setup(final Entity entity) {
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.initialized = true;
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
