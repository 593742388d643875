/*
 * Stand-in for Minecraft's GuiEntityRenderer (plain stand-in of the host, see README): draws an entity state into a
 * picture: scaled by the state's scale (depth flipped), moved by its translation and turned by its rotation, then
 * submitted by the entity's renderer.
 */
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.pip.GuiEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;

public class GuiEntityRenderer extends PictureInPictureRenderer<GuiEntityRenderState> {
    private final EntityRenderDispatcher entityRenderDispatcher;

    public GuiEntityRenderer(final EntityRenderDispatcher entityRenderDispatcher) {
        this.entityRenderDispatcher = entityRenderDispatcher;
    }

    @Override
    public Class<GuiEntityRenderState> getRenderStateClass() {
        return GuiEntityRenderState.class;
    }

    @Override
    protected void renderToTexture(final GuiEntityRenderState state, final PoseStack pose, final FeatureRenderDispatcher features) {
        // No entity lighting is set up here, unlike Minecraft.
        pose.scale(state.scale(), state.scale(), -state.scale());
        pose.translate(state.translation().x(), state.translation().y(), state.translation().z());
        pose.mulPose(new Matrix4f().rotation(state.rotation()));
        final CameraRenderState camera = new CameraRenderState();
        if (state.overrideCameraAngle() != null) {
            camera.orientation.set(state.overrideCameraAngle());
        }
        entityRenderDispatcher.submit(state.renderState(), camera, 0.0, 0.0, 0.0, pose, features.getSubmitNodeStorage());
    }
}
