/*
 * Replacement of extended ViaBedrock's LocatorBarSnapshot, written from the mod's calls: every locator-bar waypoint the
 * server shows, by waypoint id, in the order sent, with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record LocatorBarSnapshot(Map<UUID, LocatorBarWaypoint> waypoints) {
    public static final Type<LocatorBarSnapshot> TYPE = new Type<>(LocatorBarSnapshot.class) {
        @Override
        public LocatorBarSnapshot read(final ByteBuf buffer) {
            final Map<UUID, LocatorBarWaypoint> waypoints = new LinkedHashMap<>();
            for (final Map.Entry<UUID, LocatorBarWaypoint> entry : ModelSupport.readList(buffer, b -> Map.entry(ModelSupport.readUuid(b), new LocatorBarWaypoint(
                    b.readBoolean(),
                    ModelSupport.readString(b),
                    new LocatorBarWaypoint.Size(b.readFloat(), b.readFloat()),
                    b.readInt(),
                    b.readBoolean(),
                    ModelSupport.readNullable(b, ByteBuf::readLong),
                    ModelSupport.readNullable(b, location -> new LocatorBarWaypoint.Location(ModelSupport.readPosition(location)))
            )))) {
                waypoints.put(entry.getKey(), entry.getValue());
            }
            return new LocatorBarSnapshot(waypoints);
        }

        @Override
        public void write(final ByteBuf buffer, final LocatorBarSnapshot value) {
            ModelSupport.writeList(buffer, List.copyOf(value.waypoints().entrySet()), (b, entry) -> {
                final LocatorBarWaypoint waypoint = entry.getValue();
                ModelSupport.writeUuid(b, entry.getKey());
                b.writeBoolean(waypoint.visible());
                ModelSupport.writeString(b, waypoint.texture());
                b.writeFloat(waypoint.size().width());
                b.writeFloat(waypoint.size().height());
                b.writeInt(waypoint.color());
                b.writeBoolean(waypoint.clientPositionAuthority());
                ModelSupport.writeNullable(b, waypoint.actorUniqueId(), ByteBuf::writeLong);
                ModelSupport.writeNullable(b, waypoint.position(), (location, at) -> ModelSupport.writePosition(location, at.position()));
            });
        }
    };

    public LocatorBarSnapshot {
        waypoints = Collections.unmodifiableMap(new LinkedHashMap<>(waypoints));
    }
}
