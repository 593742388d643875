/*
 * Stand-in for Iris's FogMode (plain stand-in, see README): only named as a parameter type by the mod, which reads
 * none of its values.
 */
package net.irisshaders.iris.gl.state;

public enum FogMode {
}
