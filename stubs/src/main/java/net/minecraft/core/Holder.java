/*
 * Stand-in for Minecraft's Holder (plain stand-in of the host, see README).
 */
package net.minecraft.core;

public interface Holder<T> {
    T value();
}
