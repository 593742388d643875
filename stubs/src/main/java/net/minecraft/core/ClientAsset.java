/*
 * Stand-in for Minecraft's ClientAsset (plain stand-in of the host, see README): an asset of the client by its id;
 * a texture asset also names the texture file it is drawn from.
 */
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }

    /// A texture known by id, drawn from the texture registered (or found) at the path.
    record ResourceTexture(Identifier id, Identifier texturePath) implements Texture {
    }
}
