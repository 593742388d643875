/*
 * Stand-in for Minecraft's AbstractTexture (plain stand-in of the host, see README): a texture the texture manager
 * holds under an id; closing it frees what it holds.
 */
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public abstract void close();
}
