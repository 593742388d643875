/*
 * Stand-in for Minecraft's StreamEncoder (plain stand-in of the host, see README).
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<B, V> {
    void encode(B buffer, V value);
}
