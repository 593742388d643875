/*
 * Stand-in for Minecraft's Material (plain stand-in of the host, see README): a texture in an atlas; baked, the region
 * of the atlas (u and v fractions) it was stitched into.
 */
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record Material(Identifier atlas, Identifier texture) {
    public record Baked(Material material, float u0, float v0, float u1, float v1) {
        /// The atlas u of a fraction of the sprite's width.
        public float u(final float fraction) {
            return u0 + (u1 - u0) * fraction;
        }

        /// The atlas v of a fraction of the sprite's height.
        public float v(final float fraction) {
            return v0 + (v1 - v0) * fraction;
        }
    }
}
