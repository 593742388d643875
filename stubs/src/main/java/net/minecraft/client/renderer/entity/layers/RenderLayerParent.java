/*
 * Stand-in for Minecraft's RenderLayerParent (plain stand-in of the host, see README): a renderer whose model its
 * layers draw on.
 */
package net.minecraft.client.renderer.entity.layers;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface RenderLayerParent<S extends EntityRenderState, M extends Model<? super S>> {
    M getModel();
}
