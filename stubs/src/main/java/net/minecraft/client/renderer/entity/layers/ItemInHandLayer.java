/*
 * Stand-in for Minecraft's ItemInHandLayer (plain stand-in of the host, see README): the layer of the items held in the hands; the host
 * submits nothing for it.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

public class ItemInHandLayer<S extends LivingEntityRenderState, M extends Model<? super S>> extends RenderLayer<S, M> {
    public ItemInHandLayer(final RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(final PoseStack poseStack, final SubmitNodeCollector collector, final int packedLight, final S state,
                       final float yRot, final float xRot) {
    }
}
