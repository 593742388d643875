/*
 * Stand-in for Minecraft's PackSource (plain stand-in of the host, see README).
 */
package net.minecraft.server.packs.repository;

public enum PackSource {
    DEFAULT, BUILT_IN, WORLD, SERVER
}
