/*
 * Replacement of extended ViaBedrock's CommandBlockEdit, written from the mod's calls: the edit of the command block
 * at a position as the Bedrock server takes it (command, Java mode ordinal: 0 chain, 1 repeating, 2 impulse; whether
 * output is tracked, conditional, automatic; tick delay, and whether it runs on the first tick), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record CommandBlockEdit(
        BlockPosition position,
        String command,
        int mode,
        boolean trackOutput,
        boolean conditional,
        boolean automatic,
        int tickDelay,
        boolean executeOnFirstTick
) {
    public static final Type<CommandBlockEdit> TYPE = new Type<>(CommandBlockEdit.class) {
        @Override
        public CommandBlockEdit read(final ByteBuf buffer) {
            final BlockPosition position = new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt());
            return new CommandBlockEdit(position, ModelSupport.readString(buffer), buffer.readInt(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readInt(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final CommandBlockEdit value) {
            buffer.writeInt(value.position().x());
            buffer.writeInt(value.position().y());
            buffer.writeInt(value.position().z());
            ModelSupport.writeString(buffer, value.command());
            buffer.writeInt(value.mode());
            buffer.writeBoolean(value.trackOutput());
            buffer.writeBoolean(value.conditional());
            buffer.writeBoolean(value.automatic());
            buffer.writeInt(value.tickDelay());
            buffer.writeBoolean(value.executeOnFirstTick());
        }
    };
}
