/*
 * Stand-in for Minecraft's SubmitNodeCollector (plain stand-in of the host, see README). Its recording
 * form draws nothing and keeps every vertex it was given with the render type it was submitted for, and every model
 * submitted with its state, pose (a copy), render type, light, overlay, tint, texture mapping and outline colour, and
 * every model part with the same.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;

import org.joml.Matrix4f;

public interface SubmitNodeCollector {
    void submitCustomGeometry(PoseStack poses, RenderType type, CustomGeometryRenderer renderer);

    /// The model posed for the state, drawn with the render type (uv null: the model's own texture coordinates).
    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType type, int light, int overlay, int color,
                         UvMapping uv, int outlineColor);

    /// The model untinted, with its own texture coordinates.
    default <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType type,
                                 final int light, final int overlay, final int outlineColor) {
        submitModel(model, state, poses, type, light, overlay, 0xFFFFFFFF, null, outlineColor);
    }

    /// One part (with its children) in its current pose, drawn with the render type (uv null: its own coordinates).
    void submitModelPart(ModelPart part, PoseStack poses, RenderType type, int light, int overlay, UvMapping uv);

    /// The collector for submissions of the order given (higher orders draw later); the host draws nothing, so
    /// every order goes to this collector.
    default SubmitNodeCollector order(final int order) {
        return this;
    }

    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer vertices);
    }

    final class Recording implements SubmitNodeCollector {
        private final List<Vertex> vertices = new ArrayList<>();
        private final List<ModelSubmission> models = new ArrayList<>();
        private final List<PartSubmission> parts = new ArrayList<>();

        @Override
        public <S> void submitModel(final Model<? super S> model, final S state, final PoseStack poses, final RenderType type,
                                    final int light, final int overlay, final int color, final UvMapping uv,
                                    final int outlineColor) {
            models.add(new ModelSubmission(model, state, new Matrix4f(poses.last().pose()), type, light, overlay, color, uv,
                    outlineColor));
        }

        public List<ModelSubmission> models() {
            return List.copyOf(models);
        }

        @Override
        public void submitModelPart(final ModelPart part, final PoseStack poses, final RenderType type, final int light,
                                    final int overlay, final UvMapping uv) {
            parts.add(new PartSubmission(part, new Matrix4f(poses.last().pose()), type, light, overlay, uv));
        }

        public List<PartSubmission> parts() {
            return List.copyOf(parts);
        }

        @Override
        public void submitCustomGeometry(final PoseStack poses, final RenderType type, final CustomGeometryRenderer renderer) {
            renderer.render(poses.last(), new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(final float x, final float y, final float z) {
                    vertices.add(new Vertex(type, x, y, z, 0.0F, 0.0F, -1, 0));
                    return this;
                }

                @Override
                public VertexConsumer setUv(final float u, final float v) {
                    final Vertex last = vertices.removeLast();
                    vertices.add(new Vertex(type, last.x(), last.y(), last.z(), u, v, last.color(), last.light()));
                    return this;
                }

                @Override
                public VertexConsumer setColor(final int argb) {
                    final Vertex last = vertices.removeLast();
                    vertices.add(new Vertex(type, last.x(), last.y(), last.z(), last.u(), last.v(), argb, last.light()));
                    return this;
                }

                @Override
                public VertexConsumer setLight(final int packedLight) {
                    final Vertex last = vertices.removeLast();
                    vertices.add(new Vertex(type, last.x(), last.y(), last.z(), last.u(), last.v(), last.color(), packedLight));
                    return this;
                }
            });
        }

        public List<Vertex> vertices() {
            return List.copyOf(vertices);
        }
    }

    record Vertex(RenderType type, float x, float y, float z, float u, float v, int color, int light) {
    }

    record PartSubmission(ModelPart part, Matrix4f pose, RenderType type, int light, int overlay, UvMapping uv) {
    }

    record ModelSubmission(Model<?> model, Object state, Matrix4f pose, RenderType type, int light, int overlay, int color,
                           UvMapping uv, int outlineColor) {
    }
}
