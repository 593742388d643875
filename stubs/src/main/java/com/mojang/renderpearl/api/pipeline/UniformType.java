/*
 * Stand-in for Minecraft's UniformType (plain stand-in of the host, see README): what a bind group entry binds.
 */
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER, SAMPLER
}
