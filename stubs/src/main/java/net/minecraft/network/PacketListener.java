/*
 * Stand-in for Minecraft's PacketListener (plain stand-in of the host, see README): what handles packets.
 */
package net.minecraft.network;

/**
 * Empty here; Minecraft's PacketListener declares methods such as onDisconnect.
 */
public interface PacketListener {
}
