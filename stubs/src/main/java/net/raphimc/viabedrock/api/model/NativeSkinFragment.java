/*
 * Replacement of extended ViaBedrock's NativeSkinFragment, written from the mod's calls: one piece of a player's
 * serialized skin (the player's uuid, or the local-player flag with the uuid left out; the skin's sequence number per
 * player; the piece's index and the piece count; its bytes), with the codec, and the translator's side that cuts a
 * skin into pieces (the layout NativeSkinAssembler reads back).
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.raphimc.viabedrock.protocol.model.SkinData;

public record NativeSkinFragment(UUID player, boolean localPlayer, int sequence, int index, int count, byte[] data) {
    /// Largest piece count a skin may have.
    public static final int MAX_FRAGMENTS = 4096;

    public static final Type<NativeSkinFragment> TYPE = new Type<>(NativeSkinFragment.class) {
        @Override
        public NativeSkinFragment read(final ByteBuf buffer) {
            final UUID player = ModelSupport.readNullable(buffer, ModelSupport::readUuid);
            final boolean localPlayer = buffer.readBoolean();
            final int sequence = buffer.readInt();
            final int index = buffer.readInt();
            final int count = buffer.readInt();
            final int length = buffer.readInt();
            if (length < 0 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid skin fragment length " + length);
            }
            final byte[] data = new byte[length];
            buffer.readBytes(data);
            return new NativeSkinFragment(player, localPlayer, sequence, index, count, data);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeSkinFragment value) {
            ModelSupport.writeNullable(buffer, value.player(), ModelSupport::writeUuid);
            buffer.writeBoolean(value.localPlayer());
            buffer.writeInt(value.sequence());
            buffer.writeInt(value.index());
            buffer.writeInt(value.count());
            buffer.writeInt(value.data().length);
            buffer.writeBytes(value.data());
        }
    };

    public NativeSkinFragment {
        if (player == null && !localPlayer) {
            throw new IllegalArgumentException("A skin fragment of another player needs the player's uuid");
        }
        if (count <= 0 || count > MAX_FRAGMENTS || index < 0 || index >= count) {
            throw new IllegalArgumentException("Invalid skin fragment " + index + " of " + count);
        }
        data = data.clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    /// The skin cut into pieces of at most fragmentSize bytes.
    public static List<NativeSkinFragment> split(final UUID player, final boolean localPlayer, final int sequence,
                                                 final SkinData skin, final int fragmentSize) {
        if (fragmentSize <= 0) {
            throw new IllegalArgumentException("Invalid skin fragment size " + fragmentSize);
        }
        final byte[] bytes = NativeSkinAssembler.encode(skin);
        final int count = Math.max(1, (bytes.length + fragmentSize - 1) / fragmentSize);
        final List<NativeSkinFragment> fragments = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            fragments.add(new NativeSkinFragment(player, localPlayer, sequence, i, count,
                    Arrays.copyOfRange(bytes, i * fragmentSize, Math.min(bytes.length, (i + 1) * fragmentSize))));
        }
        return List.copyOf(fragments);
    }
}
