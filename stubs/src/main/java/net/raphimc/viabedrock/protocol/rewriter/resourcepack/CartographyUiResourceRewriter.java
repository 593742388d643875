/*
 * Replacement of ViaBedrock's CartographyUiResourceRewriter, written from the mod's calls: the names of the Bedrock
 * cartography table's UI images under textures/ui.
 */
package net.raphimc.viabedrock.protocol.rewriter.resourcepack;

import java.util.List;

public final class CartographyUiResourceRewriter {
    public static final List<String> IMAGES = List.of(
            "cartography_table_empty", "cartography_table_map", "cartography_table_copy", "cartography_table_zoom",
            "cartography_table_glass");

    private CartographyUiResourceRewriter() {
    }
}
