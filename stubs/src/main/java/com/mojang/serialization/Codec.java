/*
 * Stand-in for Mojang's Codec (plain stand-in of the host, see README): reads values from a serialized form.
 */
package com.mojang.serialization;

public interface Codec<A> {
    <T> DataResult<A> parse(DynamicOps<T> ops, T input);
}
