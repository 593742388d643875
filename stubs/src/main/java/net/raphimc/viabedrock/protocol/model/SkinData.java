/*
 * Replacement of extended ViaBedrock's SkinData, written from the mod's calls: a Bedrock player skin as the protocol
 * carries it: ids, the resource patch (JSON naming the geometry of each binding), skin image, animated surfaces, cape
 * image (null: none), geometry JSON and its engine version, animation data, cape and full skin ids, arm size ("wide" or
 * "slim"), skin colour, persona pieces and their tints, and the flags.
 */
package net.raphimc.viabedrock.protocol.model;

import java.awt.image.BufferedImage;
import java.util.List;

public record SkinData(
        String skinId,
        String playFabId,
        String skinResourcePatch,
        BufferedImage skinData,
        List<AnimationData> animations,
        BufferedImage capeData,
        String geometryData,
        String geometryDataEngineVersion,
        String animationData,
        String capeId,
        String fullSkinId,
        String armSize,
        String skinColor,
        List<PersonaPieceData> personaPieces,
        List<PersonaPieceTintData> pieceTints,
        boolean premium,
        boolean persona,
        boolean capeOnClassic,
        boolean primaryUser,
        boolean overridingPlayerAppearance
) {
    public SkinData {
        animations = List.copyOf(animations);
        personaPieces = List.copyOf(personaPieces);
        pieceTints = List.copyOf(pieceTints);
    }

    /// An animated surface: a vertical strip of frames, its type (1 face, 2 32x32 body, 3 128x128 body), the frame
    /// count and the expression (0 linear, 1 blinking).
    public record AnimationData(BufferedImage image, int type, float frames, int expression) {
    }

    /// A persona piece: its id, wire type (persona_PieceType name), pack, whether it is a built-in default, product.
    public record PersonaPieceData(String id, String type, String packId, boolean defaultPiece, String productId) {
    }

    /// The tint colours ("#rrggbb"...) of a piece type.
    public record PersonaPieceTintData(String type, List<String> colors) {
        public PersonaPieceTintData {
            colors = List.copyOf(colors);
        }
    }
}
