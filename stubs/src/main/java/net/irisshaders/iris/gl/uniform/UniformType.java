/*
 * Stand-in for Iris's UniformType (plain stand-in, see README): the uniform types the mod declares.
 */
package net.irisshaders.iris.gl.uniform;

public enum UniformType {
    INT,
    FLOAT
}
