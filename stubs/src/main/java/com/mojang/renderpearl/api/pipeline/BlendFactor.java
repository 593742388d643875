/*
 * Stand-in for Minecraft's BlendFactor (plain stand-in of the host, see README): a factor of a blend equation.
 */
package com.mojang.renderpearl.api.pipeline;

public enum BlendFactor {
    ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA
}
