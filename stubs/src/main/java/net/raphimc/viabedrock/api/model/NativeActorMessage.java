/*
 * Replacement of extended ViaBedrock's NativeActorMessage, written from the mod's calls: the server's actor metadata
 * (lifetime, runtime and unique ids, scale, flags, spell colour ARGB, actor properties by name (numbers, booleans or
 * enum names), variant and mark variant).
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
            int markVariant
    ) implements NativeActorMessage {
        public Snapshot {
            flags = Set.copyOf(flags);
            properties = Map.copyOf(properties);
        }
    }
}
