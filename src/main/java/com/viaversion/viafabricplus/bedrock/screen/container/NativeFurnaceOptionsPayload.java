/*
 * Carries furnace options as a Minecraft custom packet payload. The record holds a FurnaceOptions
 * value, but the codec serializes it through NativeFurnaceOptions.TYPE, so that type fixes the
 * byte layout in both directions.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeFurnaceOptions;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

public record NativeFurnaceOptionsPayload(FurnaceOptions options) implements CustomPacketPayload {

    public static final Type<NativeFurnaceOptionsPayload> TYPE = new Type<>(Identifier.parse("viabedrock:furnace_options"));
    /**
     * Reading and writing must mirror each other exactly, because the reader expects the fields in
     * the order the writer produced them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFurnaceOptionsPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeFurnaceOptions.TYPE.write(buffer, payload.options),
            buffer -> new NativeFurnaceOptionsPayload(NativeFurnaceOptions.TYPE.read(buffer))
    );

    @Override
    public Type<NativeFurnaceOptionsPayload> type() {
        return TYPE;
    }

}
