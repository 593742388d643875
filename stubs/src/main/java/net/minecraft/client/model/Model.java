/*
 * Stand-in for Minecraft's Model (plain stand-in of the host, see README): a tree of parts under one root and the
 * render type it draws a texture with. It keeps the tree's state; it draws nothing itself.
 */
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public abstract class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    public Model(final ModelPart root, final Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public final RenderType renderType(final Identifier texture) {
        return renderType.apply(texture);
    }

    public final ModelPart root() {
        return root;
    }

    /// Poses the tree for one frame; the base model only returns every part to its initial pose.
    public void setupAnim(final S state) {
        resetPose();
    }

    public final void resetPose() {
        for (final ModelPart part : root.getAllParts()) part.resetPose();
    }

    /// A model with no state of its own to pose from: it keeps whatever pose its parts are given.
    public static class Simple extends Model<Object> {
        public Simple(final ModelPart root, final Function<Identifier, RenderType> renderType) {
            super(root, renderType);
        }
    }
}
