/*
 * Replacement of extended ViaBedrock's NativeContainerAction, written from the mod's calls: a native container
 * screen's own inventory action sent to the server (menu id, presentation sequence, the menu's state id, the mode and
 * the slot, -1 for none), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

public record NativeContainerAction(int menuId, long sequence, int stateId, Mode mode, int slot) {
    public static final Type<NativeContainerAction> TYPE = new Type<>(NativeContainerAction.class) {
        @Override
        public NativeContainerAction read(final ByteBuf buffer) {
            return new NativeContainerAction(buffer.readInt(), buffer.readLong(), buffer.readInt(),
                    ModelSupport.readEnum(buffer, Mode.values()), buffer.readInt());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerAction value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            buffer.writeInt(value.stateId());
            ModelSupport.writeEnum(buffer, value.mode());
            buffer.writeInt(value.slot());
        }
    };

    public NativeContainerAction {
        Objects.requireNonNull(mode, "mode");
    }

    public enum Mode {
        /// The screen starts handling the presentation's action scope itself.
        ACTIVATE,
        /// The screen stops handling it.
        DEACTIVATE,
        /// Move one item of the slot to where Bedrock would place it.
        AUTO_PLACE_ONE
    }
}
