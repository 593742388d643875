/*
 * Replacement of ViaBedrock's Dimension, written from the mod's calls: the three Bedrock dimensions and the Java
 * dimension key each is shown as.
 */
package net.raphimc.viabedrock.protocol.data.enums;

public enum Dimension {
    OVERWORLD("minecraft:overworld"),
    NETHER("minecraft:the_nether"),
    THE_END("minecraft:the_end");

    private final String key;

    Dimension(final String key) {
        this.key = key;
    }

    /// The Java dimension key, e.g. "minecraft:the_nether".
    public String getKey() {
        return key;
    }
}
