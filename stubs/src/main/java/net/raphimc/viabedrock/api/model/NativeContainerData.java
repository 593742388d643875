/*
 * Replacement of extended ViaBedrock's NativeContainerData, written from the mod's calls: new container data values
 * for a shown native container screen (menu id, presentation sequence, container kind, the values), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Objects;

import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;

public record NativeContainerData(int menuId, long sequence, ContainerUi.Kind kind, List<Integer> data) {
    public static final Type<NativeContainerData> TYPE = new Type<>(NativeContainerData.class) {
        @Override
        public NativeContainerData read(final ByteBuf buffer) {
            return new NativeContainerData(buffer.readInt(), buffer.readLong(), ContainerUi.Kind.valueOf(ModelSupport.readString(buffer)),
                    NativeUiCodecs.readIntegers(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerData value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            ModelSupport.writeString(buffer, value.kind().name());
            NativeUiCodecs.writeIntegers(buffer, value.data());
        }
    };

    public NativeContainerData {
        Objects.requireNonNull(kind, "kind");
        data = List.copyOf(data);
    }
}
