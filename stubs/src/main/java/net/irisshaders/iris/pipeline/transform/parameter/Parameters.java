/*
 * Stand-in for Iris's Parameters (plain stand-in, see README): what a shader patch job knows; the mod reads the stage.
 */
package net.irisshaders.iris.pipeline.transform.parameter;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class Parameters {
    public PatchShaderType type;

    public Parameters(final PatchShaderType type) {
        this.type = type;
    }
}
