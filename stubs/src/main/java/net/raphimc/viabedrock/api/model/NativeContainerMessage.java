/*
 * Replacement of extended ViaBedrock's NativeContainerMessage, written from the mod's calls: a native Bedrock screen
 * for the open container menu (menu id, presentation sequence, container kind, the condition title the program must
 * name, the UI program as a JSON string and the kind's container data values), with its codecs. The four codecs
 * are the four payload formats (1 ordinary controls, 2 with native actions, 3 container families, 4 workstations);
 * they share one layout, the format being told by the payload's channel.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Objects;

import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;

public record NativeContainerMessage(int menuId, long sequence, ContainerUi.Kind kind, String conditionTitle, String program,
                                     List<Integer> data) {
    /// Format 1: a screen with the ordinary container controls.
    public static final Type<NativeContainerMessage> TYPE = new Codec();
    /// Format 2: a screen whose program may hand actions to the server (native_actions).
    public static final Type<NativeContainerMessage> CURRENT_TYPE = new Codec();
    /// Format 3: the container families (ender chest, barrel, shulker box besides chests).
    public static final Type<NativeContainerMessage> FAMILIES_TYPE = new Codec();
    /// Format 4: the workstation containers (hopper, brewing stand, dispenser, dropper).
    public static final Type<NativeContainerMessage> WORKSTATIONS_TYPE = new Codec();

    public NativeContainerMessage {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(conditionTitle, "conditionTitle");
        Objects.requireNonNull(program, "program");
        data = List.copyOf(data);
    }

    private static final class Codec extends Type<NativeContainerMessage> {
        private Codec() {
            super(NativeContainerMessage.class);
        }

        @Override
        public NativeContainerMessage read(final ByteBuf buffer) {
            return new NativeContainerMessage(buffer.readInt(), buffer.readLong(), ContainerUi.Kind.valueOf(ModelSupport.readString(buffer)),
                    ModelSupport.readString(buffer), ModelSupport.readString(buffer), NativeUiCodecs.readIntegers(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerMessage value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            ModelSupport.writeString(buffer, value.kind().name());
            ModelSupport.writeString(buffer, value.conditionTitle());
            ModelSupport.writeString(buffer, value.program());
            NativeUiCodecs.writeIntegers(buffer, value.data());
        }
    }
}
