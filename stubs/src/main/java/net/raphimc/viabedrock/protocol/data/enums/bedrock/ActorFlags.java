/*
 * Replacement of extended ViaBedrock's ActorFlags, written from the mod's calls: the actor flags the mod reads.
 */
package net.raphimc.viabedrock.protocol.data.enums.bedrock;

public enum ActorFlags {
    CHARGING,
    BLOCKING,
    TAMED,
    SADDLED,
    PUSH_TOWARDS_CLOSEST_SPACE,
    SNEAKING,
    RIDING,
    BABY,
    SITTING,
    HAS_DASH_COOLDOWN,
    GLIDING,
    SWIMMING,
    CRAWLING
}
