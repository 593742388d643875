/*
 * Stand-in for Minecraft's EntityDataAccessor (plain stand-in of the host, see README): the key of one synced value.
 */
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id) {
}
