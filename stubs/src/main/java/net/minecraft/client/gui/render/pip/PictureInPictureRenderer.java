/*
 * Stand-in for Minecraft's PictureInPictureRenderer (plain stand-in of the host, see README): draws a picture state
 * into its own texture (the host makes none; the renderer submits what it draws to the feature dispatcher) and puts
 * that texture on the GUI over the state's area, clipped as the state was.
 */
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    private static final AtomicInteger TEXTURES = new AtomicInteger();
    private final Identifier texture = Identifier.fromNamespaceAndPath("minecraft", "picture_in_picture/" + TEXTURES.getAndIncrement());

    public abstract Class<T> getRenderStateClass();

    /// Draws the state at the GUI scale and puts its picture over the state's area.
    public void prepare(final T state, final GuiRenderState guiState, final FeatureRenderDispatcher features, final int guiScale) {
        final PoseStack pose = new PoseStack();
        // The pose is only scaled here; Minecraft also centres it in the picture's texture.
        pose.scale(guiScale, guiScale, guiScale);
        renderToTexture(state, pose, features);
        guiState.submitBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED, new TextureSetup(texture),
                new Matrix3x2f(), state.x0(), state.y0(), state.x1(), state.y1(), 0.0F, 1.0F, 1.0F, 0.0F, 0xFFFFFFFF,
                state.scissorArea(), new ScreenRectangle(state.x0(), state.y0(), state.x1() - state.x0(), state.y1() - state.y0())));
    }

    protected abstract void renderToTexture(T state, PoseStack pose, FeatureRenderDispatcher features);

    /**
     * Empty in this stub; Minecraft frees the picture's texture here.
     */
    @Override
    public void close() {
    }
}
