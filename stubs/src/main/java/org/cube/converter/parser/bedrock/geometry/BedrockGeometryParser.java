/*
 * Replacement of CubeConverter's BedrockGeometryParser (small working replacement, see README): reads a Bedrock
 * geometry document, format versions 1.8 to 1.21: the "minecraft:geometry" array or the legacy top-level
 * "geometry.name[:parent]" entries, into BedrockGeometryModel (which does the reading).
 */
package org.cube.converter.parser.bedrock.geometry;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

public final class BedrockGeometryParser {
    private BedrockGeometryParser() {
    }

    /// Every geometry of the document, in document order; a malformed one throws JsonParseException.
    public static List<BedrockGeometryModel> parse(final JsonObject document) {
        return BedrockGeometryModel.fromJson(document);
    }

    public static List<BedrockGeometryModel> parse(final String document) {
        return BedrockGeometryModel.fromJson(document);
    }
}
