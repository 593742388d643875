/*
 * Stand-in for Iris's VanillaParameters (plain stand-in, see README): a patch job of a vanilla program, with its vertex
 * inputs, whether it has geometry or tessellation stages and whether it draws clouds.
 */
package net.irisshaders.iris.pipeline.transform.parameter;

import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class VanillaParameters extends Parameters {
    public final ShaderAttributeInputs inputs;
    public final boolean hasGeometry;
    public final boolean hasTesselation;
    private final boolean clouds;

    public VanillaParameters(final PatchShaderType type, final ShaderAttributeInputs inputs, final boolean hasGeometry,
                             final boolean hasTesselation, final boolean clouds) {
        super(type);
        this.inputs = inputs;
        this.hasGeometry = hasGeometry;
        this.hasTesselation = hasTesselation;
        this.clouds = clouds;
    }

    public boolean isClouds() {
        return clouds;
    }
}
