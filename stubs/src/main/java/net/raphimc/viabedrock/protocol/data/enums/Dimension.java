/*
 * Replacement of ViaBedrock's Dimension, written from the mod's calls: the three Bedrock dimensions.
 */
package net.raphimc.viabedrock.protocol.data.enums;

public enum Dimension {
    OVERWORLD,
    NETHER,
    THE_END
}
