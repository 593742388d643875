/*
 * Stand-in for Minecraft's PackType (plain stand-in of the host, see README): whose packs these are, the client's
 * resources or the server's data.
 */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA
}
