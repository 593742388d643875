/*
 * Replacement of extended ViaBedrock's NativeCookingMessage, written from the mod's calls: a native furnace / blast
 * furnace / smoker screen for the open menu: menu id, presentation sequence, update sequence (newer updates of one
 * presentation replace older), the menu/inventory/cursor revisions the update was made from (echoed by
 * NativeCookingAction), the UI program as a JSON string, the server's menu view (family, title, slots, cursor, progress,
 * recipe book) and the Java item of each recipe of the book's catalog by recipe id; with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

public record NativeCookingMessage(
        int menuId,
        long sequence,
        long updateSequence,
        long menuRevision,
        long inventoryRevision,
        long cursorRevision,
        String program,
        CookingUi.MenuView view,
        Map<Integer, Item> recipeItems
) {
    public static final Type<NativeCookingMessage> TYPE = new Type<>(NativeCookingMessage.class) {
        @Override
        public NativeCookingMessage read(final ByteBuf buffer) {
            final int menuId = buffer.readInt();
            final long sequence = buffer.readLong();
            final long updateSequence = buffer.readLong();
            final long menuRevision = buffer.readLong();
            final long inventoryRevision = buffer.readLong();
            final long cursorRevision = buffer.readLong();
            final String program = ModelSupport.readString(buffer);
            final CookingUi.MenuView view = NativeUiCodecs.readCookingView(buffer);
            final int size = buffer.readInt();
            if (size < 0 || size > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid recipe item count " + size);
            }
            final Map<Integer, Item> recipeItems = new HashMap<>();
            for (int i = 0; i < size; i++) {
                recipeItems.put(buffer.readInt(), NativeUiCodecs.readItem(buffer));
            }
            return new NativeCookingMessage(menuId, sequence, updateSequence, menuRevision, inventoryRevision, cursorRevision,
                    program, view, recipeItems);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingMessage value) {
            buffer.writeInt(value.menuId());
            buffer.writeLong(value.sequence());
            buffer.writeLong(value.updateSequence());
            buffer.writeLong(value.menuRevision());
            buffer.writeLong(value.inventoryRevision());
            buffer.writeLong(value.cursorRevision());
            ModelSupport.writeString(buffer, value.program());
            NativeUiCodecs.writeCookingView(buffer, value.view());
            buffer.writeInt(value.recipeItems().size());
            value.recipeItems().forEach((id, item) -> {
                buffer.writeInt(id);
                NativeUiCodecs.writeItem(buffer, item);
            });
        }
    };

    public NativeCookingMessage {
        Objects.requireNonNull(program, "program");
        Objects.requireNonNull(view, "view");
        recipeItems = Map.copyOf(recipeItems);
    }
}
