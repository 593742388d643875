/*
 * Stand-in for ViaVersion's codecs of Java 26.3 (small working replacement, see README): the optional item stack in
 * its plainest form: VarInt amount, and when it is above 0 the VarInt item id, then VarInt counts of added and removed
 * components, which are always 0 (other counts are refused). An empty item is written as amount 0 and read back as
 * item 0 with amount 0.
 */
package com.viaversion.viaversion.api.type.types.version;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public final class Types26_3 {
    public final Type<Item> item = new Type<>(Item.class) {
        @Override
        public Item read(final ByteBuf buffer) {
            final int amount = Types.VAR_INT.readPrimitive(buffer);
            if (amount <= 0) {
                return new Item(0, 0);
            }
            final int identifier = Types.VAR_INT.readPrimitive(buffer);
            final int added = Types.VAR_INT.readPrimitive(buffer);
            final int removed = Types.VAR_INT.readPrimitive(buffer);
            // Any component throws here, unlike ViaVersion, whose item type reads the added and
            // removed components.
            if (added != 0 || removed != 0) {
                throw new IllegalArgumentException("Item components are not supported: " + added + " added, " + removed + " removed");
            }
            return new Item(identifier, amount);
        }

        @Override
        public void write(final ByteBuf buffer, final Item value) {
            if (value == null || value.isEmpty()) {
                Types.VAR_INT.writePrimitive(buffer, 0);
                return;
            }
            Types.VAR_INT.writePrimitive(buffer, value.amount());
            Types.VAR_INT.writePrimitive(buffer, value.identifier());
            Types.VAR_INT.writePrimitive(buffer, 0);
            Types.VAR_INT.writePrimitive(buffer, 0);
        }
    };

    Types26_3() {
    }
}
