/*
 * Stand-in for Iris's PatchShaderType (plain stand-in, see README): the shader stage a patch applies to.
 */
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX,
    FRAGMENT
}
