/*
 * Stand-in for Minecraft's PreparableReloadListener (plain stand-in of the host, see README).
 */
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager resources);
}
