/*
 * Wraps a CommandBlockEdit as a custom payload under the viabedrock:command_block_edit id. CODEC
 * hands both directions to CommandBlockEdit.TYPE, so the payload body is just that type's
 * encoding.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.CommandBlockEdit;

public record CommandBlockEditPayload(CommandBlockEdit edit) implements CustomPacketPayload {
    public static final Type<CommandBlockEditPayload> TYPE = new Type<>(Identifier.parse("viabedrock:command_block_edit"));
    /**
     * Writing and reading go through the same CommandBlockEdit.TYPE, so a change to its format
     * applies to both directions at once.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CommandBlockEditPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> CommandBlockEdit.TYPE.write(buffer, payload.edit),
        buffer -> new CommandBlockEditPayload(CommandBlockEdit.TYPE.read(buffer))
    );

    @Override
    public Type<CommandBlockEditPayload> type() {
        return TYPE;
    }
}
