/*
 * Replacement of extended ViaBedrock's NativeActorMessage, written from the mod's calls: the server's actor metadata
 * (lifetime, runtime and unique ids, scale, flags, spell colour ARGB, actor properties by name (numbers, booleans or
 * enum names), variant and mark variant; the Bedrock actor identifier (e.g. "minecraft:pig", "" when not sent) and whether
 * the actor is the local player.
 */
package net.raphimc.viabedrock.api.model;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.ActorFlags;

public sealed interface NativeActorMessage permits NativeActorMessage.Snapshot {

    record Snapshot(
            UUID uuid,
            UUID lifetime,
            long runtimeId,
            Long uniqueId,
            float scale,
            Set<ActorFlags> flags,
            Integer spellColor,
            Map<String, Object> properties,
            int variant,
            int markVariant,
            String identifier,
            boolean localPlayer
    ) implements NativeActorMessage {
        public Snapshot {
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
            identifier = identifier == null ? "" : identifier;
        }

        /// A snapshot without an actor identifier, of an actor that is not the local player.
        public Snapshot(final UUID uuid, final UUID lifetime, final long runtimeId, final Long uniqueId, final float scale,
                        final Set<ActorFlags> flags, final Integer spellColor, final Map<String, Object> properties,
                        final int variant, final int markVariant) {
            this(uuid, lifetime, runtimeId, uniqueId, scale, flags, spellColor, properties, variant, markVariant, "", false);
        }
    }
}
