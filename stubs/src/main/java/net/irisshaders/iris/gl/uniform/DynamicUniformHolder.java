/*
 * Stand-in for Iris's DynamicUniformHolder (plain stand-in, see README): where a shader program's uniforms are
 * declared.
 */
package net.irisshaders.iris.gl.uniform;

public interface DynamicUniformHolder {
    /// Declares a uniform whose value the caller sets itself.
    void externallyManagedUniform(String name, UniformType type);
}
