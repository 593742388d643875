/*
 * Stand-in for Minecraft's EntityRenderDispatcher (plain stand-in of the host, see README): finds the renderer of an
 * entity or of a render state and lets it make and submit the state. The host has two renderers, made on first use:
 * the avatar renderer (wide player model) for player-shaped entities and a plain one, submitting nothing, for every
 * other entity.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private PlainRenderer plainRenderer;
    private AvatarRenderer<Avatar> avatarRenderer;

    public EntityRenderDispatcher(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    private EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getResourceManager(), minecraft.font);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(final T entity) {
        if (entity instanceof Avatar) {
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) avatarRenderer();
        }
        return plainRenderer();
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> EntityRenderer<?, ? super S> getRenderer(final S state) {
        if (state instanceof AvatarRenderState) {
            return (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) avatarRenderer();
        }
        if (state.getClass() == EntityRenderState.class) {
            return (EntityRenderer<?, ? super S>) (EntityRenderer<?, ?>) plainRenderer();
        }
        throw new IllegalArgumentException("No renderer for " + state.getClass().getName());
    }

    /// The entity's render state for the frame at the partial tick.
    public <E extends Entity> EntityRenderState extractEntity(final E entity, final float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    /// Submits what the state's renderer draws, moved to the place given.
    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> void submit(final S state, final CameraRenderState camera, final double x, final double y,
                                                     final double z, final PoseStack pose, final SubmitNodeCollector nodes) {
        final EntityRenderer<?, S> renderer = (EntityRenderer<?, S>) getRenderer(state);
        pose.pushPose();
        try {
            pose.translate((float) x, (float) y, (float) z);
            renderer.submit(state, pose, nodes, camera);
        } finally {
            pose.popPose();
        }
    }

    private PlainRenderer plainRenderer() {
        if (plainRenderer == null) {
            plainRenderer = new PlainRenderer(context());
        }
        return plainRenderer;
    }

    private AvatarRenderer<Avatar> avatarRenderer() {
        if (avatarRenderer == null) {
            // Always the wide model, unlike Minecraft, which keeps a wide and a slim avatar
            // renderer and picks one by skin.
            avatarRenderer = new AvatarRenderer<>(context(), false);
        }
        return avatarRenderer;
    }

    private static final class PlainRenderer extends EntityRenderer<Entity, EntityRenderState> {
        private PlainRenderer(final EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    }
}
