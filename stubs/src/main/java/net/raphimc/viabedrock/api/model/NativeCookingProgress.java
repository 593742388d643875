/*
 * Replacement of extended ViaBedrock's NativeCookingProgress, written from the mod's calls: new cooking and fuel
 * progress for a shown native cooking screen (menu id, presentation sequence, the update it belongs to, the data
 * revision, newer ones replacing older, and the progress), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

public record NativeCookingProgress(int menuId, long sequence, long updateSequence, long dataRevision, CookingUi.Progress progress) {
    public static final Type<NativeCookingProgress> TYPE = new Type<>(NativeCookingProgress.class) {
        @Override
        public NativeCookingProgress read(final ByteBuf buffer) {
            return new NativeCookingProgress(buffer.readInt(), buffer.readLong(), buffer.readLong(), buffer.readLong(),
                    NativeUiCodecs.readProgress(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingProgress value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            buffer.writeLong(value.updateSequence());
            buffer.writeLong(value.dataRevision());
            NativeUiCodecs.writeProgress(buffer, value.progress());
        }
    };

    public NativeCookingProgress {
        Objects.requireNonNull(progress, "progress");
    }
}
