/*
 * Stand-in for Mojang's DynamicOps (plain stand-in of the host, see README): a format that serialized values are
 * kept in.
 */
package com.mojang.serialization;

public interface DynamicOps<T> {
}
