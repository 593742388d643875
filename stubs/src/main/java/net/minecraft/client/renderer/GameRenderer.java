/*
 * Stand-in for Minecraft's GameRenderer (plain stand-in of the host, see README): holds the main camera; the host
 * renders nothing.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
