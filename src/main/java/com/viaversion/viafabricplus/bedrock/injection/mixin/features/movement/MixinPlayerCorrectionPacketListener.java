/*
 * Wraps the client's player and vehicle position-correction handlers. When
 * BedrockPlayerCorrections pairs a packet with a pending correction, the vanilla handler still
 * runs but skips applying the transform. A per-handler flag is set around the original call and
 * restored in finally. The inner wrappers read that flag to skip setValuesFromPositionPacket,
 * absSnapTo and the interpolation cancel. An unpaired correction on a Bedrock connection clears
 * BedrockPhysicalReplay after vanilla has handled it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockPhysicalReplay;
import com.viaversion.viafabricplus.bedrock.input.BedrockPlayerCorrections;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ClientPacketListener.class)
public abstract class MixinPlayerCorrectionPacketListener {
    /**
     * True only while a paired handleMovePlayer call is running; read by deferPlayerTransform.
     */
    @Unique private boolean viaFabricPlusBedrock$playerCorrection;
    /**
     * True only while a paired handleMoveVehicle call is running; read by both vehicle wrappers.
     */
    @Unique private boolean viaFabricPlusBedrock$vehicleCorrection;

    @WrapMethod(method = "handleMovePlayer")
    private void queuePlayerCorrection(final ClientboundPlayerPositionPacket packet, final Operation<Void> original) {
        final Minecraft client = Minecraft.getInstance();
        PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // Because of short-circuiting, consumePlayer is called only for the active connection. Its
        // result marks this packet as paired.
        final boolean paired = client.getConnection() == (Object) this && BedrockPlayerCorrections.consumePlayer(packet.id());
        // Saving and restoring the flag in finally means a throwing or nested call leaves the
        // earlier value in place.
        final boolean previous = this.viaFabricPlusBedrock$playerCorrection;
        this.viaFabricPlusBedrock$playerCorrection = paired;
        try {
            original.call(packet);
        } finally {
            this.viaFabricPlusBedrock$playerCorrection = previous;
        }
        // An unpaired correction on a Bedrock connection clears replay state only after vanilla
        // has applied it.
        if (!paired && client.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.clear();
        }
    }

    @WrapOperation(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/multiplayer/ClientPacketListener;setValuesFromPositionPacket(Lnet/minecraft/world/entity/PositionMoveRotation;Ljava/util/Set;Lnet/minecraft/world/entity/Entity;Z)Z"
        )
    )
    private boolean deferPlayerTransform(
        final PositionMoveRotation change,
        final Set<Relative> relatives,
        final Entity entity,
        final boolean teleport,
        final Operation<Boolean> original
    ) {
        // For a paired packet the transform is never applied and false is returned. Otherwise the
        // original result is returned.
        return !this.viaFabricPlusBedrock$playerCorrection
            && original.call(change, relatives, entity, teleport);
    }

    @WrapMethod(method = "handleMoveVehicle")
    private void queueVehicleCorrection(final ClientboundMoveVehiclePacket packet, final Operation<Void> original) {
        final Minecraft client = Minecraft.getInstance();
        PacketUtils.ensureRunningOnSameThread(packet, (ClientPacketListener) (Object) this, client.packetProcessor());
        // consumeVehicle receives the whole packet, and it too is called only for the active
        // connection.
        final boolean paired = client.getConnection() == (Object) this && BedrockPlayerCorrections.consumeVehicle(packet);
        final boolean previous = this.viaFabricPlusBedrock$vehicleCorrection;
        this.viaFabricPlusBedrock$vehicleCorrection = paired;
        try {
            original.call(packet);
        } finally {
            this.viaFabricPlusBedrock$vehicleCorrection = previous;
        }
        if (!paired && client.getConnection() == (Object) this && BedrockInputPermissions.isBedrockConnection()) {
            BedrockPhysicalReplay.clear();
        }
    }

    @WrapWithCondition(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/Entity;absSnapTo(DDDFF)V"
        )
    )
    private boolean deferVehicleTransform(final Entity actor, final double x, final double y, final double z, final float yaw, final float pitch) {
        // Skips snapping the vehicle to the packet's position while a paired correction runs.
        return !this.viaFabricPlusBedrock$vehicleCorrection;
    }

    @WrapWithCondition(
        method = "handleMoveVehicle",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/entity/InterpolationHandler;cancel()V"
        )
    )
    private boolean preserveVehicleInterpolation(final InterpolationHandler interpolation) {
        // Interpolation already in progress is kept during a paired correction, matching the
        // skipped snap.
        return !this.viaFabricPlusBedrock$vehicleCorrection;
    }
}
