/*
 * Stand-in for Minecraft's ModelState (plain stand-in of the host, see README): the rotation a block model is baked
 * with (the identity: none).
 */
package net.minecraft.client.renderer.block.dispatch;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public interface ModelState {
    ModelState IDENTITY = Matrix4f::new;

    Matrix4fc transformation();
}
