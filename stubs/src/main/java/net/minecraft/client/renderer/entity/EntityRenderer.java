/*
 * Stand-in for Minecraft's EntityRenderer (plain stand-in of the host, see README): makes an entity's render state for
 * a frame (its place, full light: the host has no light; its age and invisibility) and submits what it draws of it;
 * the base renderer submits nothing. Its shadow has the radius the renderer sets.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(final EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    public final S createRenderState(final T entity, final float partialTick) {
        final S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(final T entity, final S state, final float partialTick) {
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        // Fixed full light here, unlike Minecraft, which reads the light at the entity's position.
        state.lightCoords = 0x00F000F0;
        state.ageInTicks = entity.tickCount + partialTick;
        state.isInvisible = entity.isInvisible();
        state.shadowRadius = getShadowRadius(state);
    }

    protected float getShadowRadius(final S state) {
        return shadowRadius;
    }

    public void submit(final S state, final PoseStack pose, final SubmitNodeCollector nodes, final CameraRenderState camera) {
    }
}
