/*
 * Stand-in for Minecraft's TextureManager (plain stand-in of the host, see README): the registered textures by id; a
 * texture replaced or released is closed.
 */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new HashMap<>();

    public void register(final Identifier id, final DynamicTexture texture) {
        final DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    /**
     * An unregistered id gives null here; Minecraft loads it.
     */
    public DynamicTexture getTexture(final Identifier id) {
        return textures.get(id);
    }

    public void release(final Identifier id) {
        final DynamicTexture texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }
}
