/*
 * Stand-in for Minecraft's LivingEntityRenderer (plain stand-in of the host, see README): a renderer of a living
 * entity through a model and the layers over it. Its state holds the body and head turn (interpolated by the partial
 * tick), pitch, scale and walking animation; submitting poses the model from the state, submits it with the render
 * type the state calls for (none: the body is not drawn), then each layer, unless the entity is invisible.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public abstract class LivingEntityRenderer<T extends LivingEntity, S extends LivingEntityRenderState, M extends Model<? super S>>
        extends EntityRenderer<T, S> implements RenderLayerParent<S, M> {
    protected M model;
    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(final EntityRendererProvider.Context context, final M model, final float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    protected final boolean addLayer(final RenderLayer<S, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    public abstract Identifier getTextureLocation(S state);

    @Override
    public void extractRenderState(final T entity, final S state, final float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        final float body = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        final float head = Mth.rotLerp(partialTick, entity.yHeadRotO, entity.yHeadRot);
        state.bodyRot = body;
        state.yRot = Mth.wrapDegrees(head - body);
        state.xRot = entity.getXRot();
        state.scale = entity.getScale();
        state.walkAnimationPos = entity.walkAnimation.position(partialTick);
        state.walkAnimationSpeed = entity.walkAnimation.speed(partialTick);
        state.bedOrientation = entity.getBedOrientation();
        state.deathTime = entity.deathTime > 0 ? entity.deathTime + partialTick : 0.0F;
    }

    /// The render type of the body: translucent when seen though invisible, the model's own when visible, none
    /// otherwise.
    protected RenderType getRenderType(final S state, final boolean bodyVisible, final boolean translucent, final boolean glowing) {
        final Identifier texture = getTextureLocation(state);
        if (translucent) {
            return RenderTypes.entityTranslucent(texture);
        }
        // The glowing flag is ignored here, so an unseen body gets no render type; Minecraft gives
        // an outline render type when glowing.
        return bodyVisible ? model.renderType(texture) : null;
    }

    @Override
    public void submit(final S state, final PoseStack pose, final SubmitNodeCollector nodes, final CameraRenderState camera) {
        pose.pushPose();
        try {
            pose.scale(state.scale, state.scale, state.scale);
            // Only the body's yaw turns the pose in this stub, while Minecraft also rotates dying,
            // sleeping and upside-down entities.
            pose.mulPose(new Matrix4f().rotationY((180.0F - state.bodyRot) * Mth.DEG_TO_RAD));
            pose.scale(-1.0F, -1.0F, 1.0F);
            pose.translate(0.0F, -1.501F, 0.0F);
            model.setupAnim(state);
            final RenderType type = getRenderType(state, !state.isInvisible, false, state.outlineColor != 0);
            if (type != null) {
                nodes.submitModel(model, state, pose, type, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
            }
            if (!state.isInvisible) {
                for (final RenderLayer<S, M> layer : layers) {
                    layer.submit(pose, nodes, state.lightCoords, state, state.yRot, state.xRot);
                }
            }
        } finally {
            pose.popPose();
        }
        super.submit(state, pose, nodes, camera);
    }
}
