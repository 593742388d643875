/*
 * Stand-in for Minecraft's NbtIo (plain stand-in of the host, see README): writes a compound as an unnamed root tag
 * (type id 10, an empty name, the payload), as the Java edition does.
 */
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class NbtIo {
    private NbtIo() {
    }

    public static void write(final CompoundTag tag, final DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        output.writeUTF("");
        tag.write(output);
    }
}
