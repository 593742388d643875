/*
 * Stand-in for Minecraft's GuiEntityRenderState (plain stand-in of the host, see README): an entity's render state
 * shown in a GUI area: moved by the translation, turned by the rotation, seen from the camera angle given (null for
 * the default one), at a scale.
 */
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public record GuiEntityRenderState(EntityRenderState renderState, Vector3f translation, Quaternionf rotation,
                                   Quaternionf overrideCameraAngle, int x0, int y0, int x1, int y1, float scale,
                                   ScreenRectangle scissorArea) implements PictureInPictureRenderState {
}
