/*
 * Stand-in for Minecraft's StreamDecoder (plain stand-in of the host, see README).
 */
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<B, V> {
    V decode(B buffer);
}
