/*
 * Stand-in for Iris's SamplerHolder (plain stand-in, see README): where a shader program's samplers are declared.
 */
package net.irisshaders.iris.gl.sampler;

public interface SamplerHolder {
    /// Binds the sampler names to a texture unit the caller manages.
    void addExternalSampler(int textureUnit, String... names);
}
