/*
 * Stand-in for Minecraft's SubmitNodeCollection (plain stand-in of the host, see README): the submissions of one order
 * of a frame, kept as given (models, model parts, custom geometry, name tag lines); nothing is drawn.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class SubmitNodeCollection implements SubmitNodeCollector {
    private final SubmitNodeCollector.Recording recording = new SubmitNodeCollector.Recording();
    private final List<TextFeatureRenderer.Submit> nameTags = new ArrayList<>();

    @Override
    public void submitCustomGeometry(final PoseStack poses, final RenderType type, final CustomGeometryRenderer renderer) {
        recording.submitCustomGeometry(poses, type, renderer);
    }

    @Override
    public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType type,
                                final int light, final int overlay, final int color, final UvMapping uv, final int outlineColor) {
        recording.submitModel(model, state, poses, type, light, overlay, color, uv, outlineColor);
    }

    @Override
    public void submitModelPart(final ModelPart part, final PoseStack poses, final RenderType type, final int light,
                                final int overlay, final UvMapping uv) {
        recording.submitModelPart(part, poses, type, light, overlay, uv);
    }

    /// Keeps one name tag line placed by the pose (a copy).
    public TextFeatureRenderer.Submit nameTag(final Matrix4f pose, final float x, final float y, final FormattedCharSequence text,
                                              final int dropShadow, final int color, final int backgroundColor,
                                              final Font.DisplayMode displayMode) {
        final TextFeatureRenderer.Submit submit = new TextFeatureRenderer.Submit(new Matrix4f(pose), x, y, text, dropShadow,
                color, backgroundColor, displayMode);
        nameTags.add(submit);
        return submit;
    }

    public SubmitNodeCollector.Recording recording() {
        return recording;
    }

    public List<TextFeatureRenderer.Submit> nameTags() {
        return List.copyOf(nameTags);
    }
}
