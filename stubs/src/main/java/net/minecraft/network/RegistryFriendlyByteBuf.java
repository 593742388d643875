/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf (plain stand-in of the host, see README).
 */
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
