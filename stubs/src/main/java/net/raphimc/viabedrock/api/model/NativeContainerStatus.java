/*
 * Replacement of extended ViaBedrock's NativeContainerStatus, written from the mod's calls: the server's answer to a
 * native container screen's activation (menu id, presentation sequence, whether it was accepted), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

public record NativeContainerStatus(int menuId, long sequence, boolean accepted) {
    public static final Type<NativeContainerStatus> TYPE = new Type<>(NativeContainerStatus.class) {
        @Override
        public NativeContainerStatus read(final ByteBuf buffer) {
            return new NativeContainerStatus(buffer.readInt(), buffer.readLong(), buffer.readBoolean());
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerStatus value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            buffer.writeBoolean(value.accepted());
        }
    };
}
