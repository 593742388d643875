/*
 * Stand-in for Minecraft's RenderLayer (plain stand-in of the host, see README): something a living entity renderer
 * submits on top of its model (armour, held items, capes...), posed by the parent's model.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class RenderLayer<S extends EntityRenderState, M extends Model<? super S>> {
    private final RenderLayerParent<S, M> renderer;

    public RenderLayer(final RenderLayerParent<S, M> renderer) {
        this.renderer = renderer;
    }

    public M getParentModel() {
        return renderer.getModel();
    }

    /// Submits the layer for the state, in the pose of the parent's model (yRot, xRot: the head's turn in degrees).
    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot,
                                float xRot);
}
