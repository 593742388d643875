/*
 * Replacement of extended ViaBedrock's RenderControllerDefinitions, written from the mod's calls: the render
 * controllers (render_controllers/*.json) of a pack stack by identifier, read with CubeConverter's parser; higher
 * packs replace lower ones.
 */
package net.raphimc.viabedrock.api.resourcepack.definition;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.ResourcePack;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.cube.converter.parser.bedrock.controller.BedrockControllerParser;

public final class RenderControllerDefinitions {
    private final Map<String, BedrockRenderController> renderControllers;

    /// Reads the packs, bottom to top; unreadable documents are skipped.
    public RenderControllerDefinitions(final List<ResourcePack> packsBottomToTop) {
        final Map<String, BedrockRenderController> controllers = new LinkedHashMap<>();
        for (final ResourcePack pack : packsBottomToTop) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                try {
                    for (final BedrockRenderController controller : BedrockControllerParser.parse(pack.content().getString(path))) {
                        controllers.put(controller.identifier(), controller);
                    }
                } catch (final RuntimeException unreadable) {
                    // A broken document does not hide the other packs' controllers.
                }
            }
        }
        this.renderControllers = Collections.unmodifiableMap(controllers);
    }

    public Map<String, BedrockRenderController> renderControllers() {
        return renderControllers;
    }
}
