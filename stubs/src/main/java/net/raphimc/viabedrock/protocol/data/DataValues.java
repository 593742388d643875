/*
 * Replacement of extended ViaBedrock's DataValues, written from the mod's calls: the key of the vanilla skin pack in
 * the mapping data's skin packs.
 */
package net.raphimc.viabedrock.protocol.data;

public final class DataValues {
    /// The skin pack holding Bedrock's standard skins and their geometry.
    public static final String VANILLA_SKIN_PACK_KEY = "vanilla";

    private DataValues() {
    }
}
