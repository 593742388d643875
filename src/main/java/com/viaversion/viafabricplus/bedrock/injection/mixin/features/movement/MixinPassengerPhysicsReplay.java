/*
 * Wraps the client's handling of a set-passengers packet. For the active connection with a vehicle
 * the level can find, the original handler runs inside BedrockPhysicalReplay.passengers, which
 * also gets the level, the vehicle and the resolved passengers. In every other case the original
 * handler is called directly.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ClientPacketListener.class)
public abstract class MixinPassengerPhysicsReplay {
    @WrapMethod(method = "handleSetEntityPassengersPacket")
    private void recordPhysicalSeatCommands(final ClientboundSetPassengersPacket packet, final Operation<Void> original) {
        final Minecraft client = Minecraft.getInstance();
        // If the call arrives off the client thread, the packet is handed to that thread first, so
        // the level and entity lookups below run there.
        PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // Listeners that are not the client's current connection skip the replay path.
        if (client.getConnection() != (Object) this) {
            original.call(packet);
            return;
        }

        final ClientLevel level = client.level;
        // An unloaded level or an unknown vehicle id falls back to the plain handler.
        final Entity vehicle = level == null ? null : level.getEntity(packet.getVehicle());
        if (vehicle == null) {
            original.call(packet);
            return;
        }

        // Passenger ids the level cannot resolve are dropped, so the list can be shorter than the
        // packet's id array, or empty.
        final List<Entity> passengers = Arrays.stream(packet.getPassengers())
            .mapToObj(level::getEntity)
            .filter(Objects::nonNull)
            .toList();
        // The original handler is passed in as a callback rather than called here, so
        // BedrockPhysicalReplay decides when it runs.
        BedrockPhysicalReplay.passengers(level, vehicle, passengers, () -> original.call(packet));
    }
}
