/*
 * Stand-in for ViaVersion's Pair (small working replacement, see README): two values held together.
 */
package com.viaversion.viaversion.util;

public record Pair<X, Y>(X key, Y value) {
}
