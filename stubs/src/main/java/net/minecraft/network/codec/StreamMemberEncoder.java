/*
 * Stand-in for Minecraft's StreamMemberEncoder (plain stand-in of the host, see README).
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<B, V> {
    void encode(V value, B buffer);
}
