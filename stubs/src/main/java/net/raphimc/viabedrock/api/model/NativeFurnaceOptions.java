/*
 * Replacement of extended ViaBedrock's NativeFurnaceOptions, written from the mod's calls: the codec of a furnace
 * family's recipe book preferences (FurnaceOptions), sent in both directions.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

public final class NativeFurnaceOptions {
    public static final Type<FurnaceOptions> TYPE = new Type<>(FurnaceOptions.class) {
        @Override
        public FurnaceOptions read(final ByteBuf buffer) {
            return new FurnaceOptions(buffer.readInt(), buffer.readInt(), buffer.readBoolean(), buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final FurnaceOptions value) {
            buffer.writeInt(value.furnaceType());
            buffer.writeInt(value.leftTab());
            buffer.writeBoolean(value.filtering());
            buffer.writeInt(value.layout());
        }
    };

    private NativeFurnaceOptions() {
    }
}
