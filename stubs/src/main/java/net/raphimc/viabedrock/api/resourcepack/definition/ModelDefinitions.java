/*
 * Replacement of extended ViaBedrock's ModelDefinitions, written from the mod's calls: the entity geometries
 * (models/**.json) of a pack stack by identifier, read with CubeConverter's geometry model; higher packs replace
 * lower ones.
 */
package net.raphimc.viabedrock.api.resourcepack.definition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

public final class ModelDefinitions {
    private final Map<String, BedrockGeometryModel> entityModels;

    /// Reads the packs, bottom to top; unreadable documents are skipped.
    public ModelDefinitions(final List<ResourcePack> packsBottomToTop) {
        final Map<String, BedrockGeometryModel> models = new LinkedHashMap<>();
        for (final ResourcePack pack : packsBottomToTop) {
            for (final String path : pack.content().getFilesDeep("models/", ".json")) {
                try {
                    for (final BedrockGeometryModel model : BedrockGeometryModel.fromJson(pack.content().getJson(path))) {
                        models.put(model.getIdentifier(), model);
                    }
                } catch (final RuntimeException unreadable) {
                    // A broken document does not hide the other packs' models.
                }
            }
        }
        this.entityModels = Collections.unmodifiableMap(models);
    }

    public Map<String, BedrockGeometryModel> entityModels() {
        return entityModels;
    }
}
