/*
 * Part of the replacement of extended ViaBedrock written from the mod's calls: the buffer read/write helpers of the
 * native screen messages: JSON values (as their JSON text), bound value maps, menu slots, Java items, and the cooking
 * menu view with its progress and recipe book. Enum constants go by name.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

final class NativeUiCodecs {
    private NativeUiCodecs() {
    }

    static void writeJson(final ByteBuf buffer, final JsonElement value) {
        ModelSupport.writeString(buffer, value.toString());
    }

    static JsonElement readJson(final ByteBuf buffer) {
        return JsonParser.parseString(ModelSupport.readString(buffer));
    }

    /// A map of bound values: count, then each name and JSON value.
    static void writeValues(final ByteBuf buffer, final Map<String, JsonElement> values) {
        buffer.writeInt(values.size());
        values.forEach((name, value) -> {
            ModelSupport.writeString(buffer, name);
            writeJson(buffer, value);
        });
    }

    static Map<String, JsonElement> readValues(final ByteBuf buffer) {
        final int size = buffer.readInt();
        if (size < 0 || size > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid value count " + size);
        }
        final Map<String, JsonElement> values = new HashMap<>();
        for (int i = 0; i < size; i++) {
            values.put(ModelSupport.readString(buffer), readJson(buffer));
        }
        return values;
    }

    static void writeIntegers(final ByteBuf buffer, final List<Integer> values) {
        ModelSupport.writeList(buffer, values, ByteBuf::writeInt);
    }

    static List<Integer> readIntegers(final ByteBuf buffer) {
        return ModelSupport.readList(buffer, ByteBuf::readInt);
    }

    static void writeSlot(final ByteBuf buffer, final ContainerUi.Slot slot) {
        buffer.writeInt(slot.index());
        writeValues(buffer, slot.presentation());
    }

    static ContainerUi.Slot readSlot(final ByteBuf buffer) {
        return new ContainerUi.Slot(buffer.readInt(), readValues(buffer));
    }

    /// A Java item: its item id and amount.
    static void writeItem(final ByteBuf buffer, final Item item) {
        buffer.writeInt(item.identifier());
        buffer.writeInt(item.amount());
    }

    static Item readItem(final ByteBuf buffer) {
        return new Item(buffer.readInt(), buffer.readInt());
    }

    static void writeProgress(final ByteBuf buffer, final CookingUi.Progress progress) {
        buffer.writeInt(progress.cookTicks());
        buffer.writeInt(progress.cookTotal());
        buffer.writeInt(progress.burnTicks());
        buffer.writeInt(progress.burnTotal());
    }

    static CookingUi.Progress readProgress(final ByteBuf buffer) {
        return new CookingUi.Progress(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt());
    }

    static void writeCookingView(final ByteBuf buffer, final CookingUi.MenuView view) {
        buffer.writeInt(view.menuId());
        ModelSupport.writeString(buffer, view.family().name());
        ModelSupport.writeString(buffer, view.title());
        ModelSupport.writeList(buffer, view.slots(), NativeUiCodecs::writeSlot);
        writeValues(buffer, view.cursor());
        writeProgress(buffer, view.progress());
        writeBook(buffer, view.book());
    }

    static CookingUi.MenuView readCookingView(final ByteBuf buffer) {
        return new CookingUi.MenuView(buffer.readInt(), CookingUi.Family.valueOf(ModelSupport.readString(buffer)),
                ModelSupport.readString(buffer), ModelSupport.readList(buffer, NativeUiCodecs::readSlot), readValues(buffer),
                readProgress(buffer), readBook(buffer));
    }

    private static void writeBook(final ByteBuf buffer, final CookingUi.Book book) {
        buffer.writeInt(book.layout());
        buffer.writeBoolean(book.forcedRecipeBookLayout());
        buffer.writeInt(book.tab());
        buffer.writeBoolean(book.filtering());
        buffer.writeInt(book.foodCount());
        buffer.writeInt(book.itemCount());
        buffer.writeInt(book.blockCount());
        ModelSupport.writeString(buffer, book.tabLabel());
        ModelSupport.writeString(buffer, book.searchText());
        ModelSupport.writeString(buffer, book.selection().collection());
        buffer.writeInt(book.selection().index());
        ModelSupport.writeList(buffer, book.catalog(), NativeUiCodecs::writeRecipe);
        writeIntegers(buffer, book.visibleRecipes());
    }

    private static CookingUi.Book readBook(final ByteBuf buffer) {
        return new CookingUi.Book(buffer.readInt(), buffer.readBoolean(), buffer.readInt(), buffer.readBoolean(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(), ModelSupport.readString(buffer),
                ModelSupport.readString(buffer), new CookingUi.Selection(ModelSupport.readString(buffer), buffer.readInt()),
                ModelSupport.readList(buffer, NativeUiCodecs::readRecipe), readIntegers(buffer));
    }

    private static void writeRecipe(final ByteBuf buffer, final CookingUi.Recipe recipe) {
        buffer.writeInt(recipe.id());
        buffer.writeInt(recipe.uniqueId());
        buffer.writeInt(recipe.priority());
        buffer.writeBoolean(recipe.unlocked());
        ModelSupport.writeString(buffer, recipe.outputName());
        ModelSupport.writeString(buffer, recipe.evaluation().name());
        writeValues(buffer, recipe.presentation());
    }

    private static CookingUi.Recipe readRecipe(final ByteBuf buffer) {
        return new CookingUi.Recipe(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readBoolean(),
                ModelSupport.readString(buffer), CookingUi.Evaluation.valueOf(ModelSupport.readString(buffer)),
                readValues(buffer));
    }
}
