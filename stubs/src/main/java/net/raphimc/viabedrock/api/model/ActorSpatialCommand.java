/*
 * Replacement of extended ViaBedrock's ActorSpatialCommand, written from the mod's calls: the server moving an actor
 * (Java entity id, lifetime) to a Bedrock position (feet + originOffset) over a number of physics ticks.
 */
package net.raphimc.viabedrock.api.model;

import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record ActorSpatialCommand(UUID uuid, UUID lifetime, int entityId, Position3f position, float originOffset, int interpolationSteps) {
}
