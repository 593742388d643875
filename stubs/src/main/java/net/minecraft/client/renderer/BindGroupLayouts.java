/*
 * Stand-in for Minecraft's BindGroupLayouts (plain stand-in of the host, see README): the names of the sampler groups
 * a pipeline's shaders read.
 */
package net.minecraft.client.renderer;

public final class BindGroupLayouts {
    public static final String SAMPLER0 = "Sampler0";
    public static final String SAMPLER1 = "Sampler1";
    public static final String SAMPLER2 = "Sampler2";

    private BindGroupLayouts() {
    }
}
