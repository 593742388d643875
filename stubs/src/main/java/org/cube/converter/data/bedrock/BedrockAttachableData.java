/*
 * Replacement of CubeConverter's BedrockAttachableData (small working replacement, see README): the description of a
 * Bedrock attachable, which names geometries, textures, materials, scripts and render controllers as a client entity
 * does.
 */
package org.cube.converter.data.bedrock;

import java.util.List;
import java.util.Map;

public final class BedrockAttachableData extends BedrockEntityData {
    public BedrockAttachableData(final Map<String, String> geometries, final Map<String, String> textures, final Map<String, String> materials,
                                 final Scripts scripts, final List<RenderController> controllers) {
        super(geometries, textures, materials, scripts, controllers);
    }
}
