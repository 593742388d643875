/*
 * Replacement of extended ViaBedrock's NativeFishingEvent, written from the mod's calls: a Bedrock fishing hook event
 * for one Java hook entity (a fish approaching at an angle and distance from the hook, a nibble, or a bite), the water
 * spot it happens at, the legacy water particles it shows there, the bobber dip of a bite, and its codec.
 * Plain computation: a wake heading to the hook for an approach (plus a bubble for a low random), one splash for a
 * nibble, a ring of splashes around the bobber's width for a bite; nothing out of water.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.Position3f;

public record NativeFishingEvent(int entityId, UUID uuid, Kind kind, float angle, float distance) {
    private static final String WAKE = "minecraft:water_wake_particle";
    private static final String SPLASH = "minecraft:water_splash_particle";
    private static final String BUBBLE = "minecraft:basic_bubble_particle";
    /// Downward speed a bite adds to the bobber.
    private static final double BITE_DIP = 0.4;
    /// Random values below this add a bubble to an approach.
    private static final float BUBBLE_CHANCE = 0.15F;
    private static final float WAKE_SPEED = 0.1F;
    private static final float SPLASH_RISE = 0.2F;
    private static final int MAX_SPLASHES = 64;

    public static final Type<NativeFishingEvent> TYPE = new Type<>(NativeFishingEvent.class) {
        @Override
        public NativeFishingEvent read(final ByteBuf buffer) {
            return new NativeFishingEvent(buffer.readInt(), ModelSupport.readUuid(buffer),
                    ModelSupport.readEnum(buffer, Kind.values()), buffer.readFloat(), buffer.readFloat());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeFishingEvent value) {
            buffer.writeInt(value.entityId());
            ModelSupport.writeUuid(buffer, value.uuid());
            ModelSupport.writeEnum(buffer, value.kind());
            buffer.writeFloat(value.angle());
            buffer.writeFloat(value.distance());
        }
    };

    public enum Kind {
        /// A fish swims towards the hook; angle (radians) and distance place it.
        APPROACH,
        /// A fish nibbles at the hook.
        NIBBLE,
        /// A fish bites: the bobber dips.
        BITE
    }

    /// One particle at an origin with a direction (velocity); legacy effects obey the particle view distance.
    public record Emission(String identifier, Position3f origin, Position3f direction, boolean legacy) {
    }

    /// The bobber's vertical speed after a bite dips it.
    public static double verticalVelocity(final double current) {
        return current - BITE_DIP;
    }

    /// The surface spot of the event: the approaching fish's place, otherwise the bobber's centre.
    public Position3f waterPosition(final Position3f floatingCenter, final float surfaceY) {
        if (kind == Kind.APPROACH) {
            return new Position3f(
                    floatingCenter.x() + (float) Math.sin(angle) * distance,
                    surfaceY,
                    floatingCenter.z() + (float) Math.cos(angle) * distance
            );
        }
        return new Position3f(floatingCenter.x(), surfaceY, floatingCenter.z());
    }

    /// The particles shown for the event, none when the spot is not water.
    public List<Emission> particles(
            final Position3f floatingCenter,
            final float surfaceY,
            final float width,
            final float random,
            final boolean water
    ) {
        if (!water) {
            return List.of();
        }
        final Position3f spot = waterPosition(floatingCenter, surfaceY);
        final List<Emission> result = new ArrayList<>();
        switch (kind) {
            case APPROACH -> {
                final float towardX = (float) -Math.sin(angle);
                final float towardZ = (float) -Math.cos(angle);
                result.add(new Emission(WAKE, spot, new Position3f(towardX * WAKE_SPEED, 0.0F, towardZ * WAKE_SPEED), true));
                if (random < BUBBLE_CHANCE) {
                    result.add(new Emission(BUBBLE, new Position3f(spot.x(), spot.y() - 0.1F, spot.z()),
                            new Position3f(towardX, 0.1F, towardZ), true));
                }
            }
            case NIBBLE -> result.add(new Emission(SPLASH, spot, new Position3f(0.0F, SPLASH_RISE, 0.0F), true));
            case BITE -> {
                final int count = Math.clamp(1 + (int) (Math.max(0.0F, width) * 20.0F), 1, MAX_SPLASHES);
                final float radius = Math.max(0.0F, width) / 2.0F;
                for (int i = 0; i < count; i++) {
                    final double turn = 2.0 * Math.PI * i / count;
                    final Position3f origin = new Position3f(spot.x() + (float) Math.cos(turn) * radius, spot.y(),
                            spot.z() + (float) Math.sin(turn) * radius);
                    result.add(new Emission(SPLASH, origin, new Position3f(0.0F, SPLASH_RISE, 0.0F), true));
                }
                result.add(new Emission(WAKE, spot, Position3f.ZERO, true));
            }
        }
        return List.copyOf(result);
    }
}
