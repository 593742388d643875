/*
 * Exposes the creative catalog that the active connection's item rewriter holds, chooses which
 * catalog entries appear under a given Java item, and turns a catalog item into a native
 * ItemStack. Conversion encodes the item with the versioned item type and decodes it with the
 * game's own stream codec. current() can return null, so callers check it before passing a catalog
 * to entriesForDisplay.
 */
package com.viaversion.viafabricplus.bedrock.creative;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.protocol.model.CreativeCatalog;
import net.raphimc.viabedrock.protocol.rewriter.ItemRewriter;

import org.jetbrains.annotations.Nullable;

public final class BedrockCreativeCatalog {

    private BedrockCreativeCatalog() {
    }

    /**
     * Returns null when there is no user connection or it holds no ItemRewriter; otherwise it
     * returns whatever the rewriter reports.
     */
    public static @Nullable CreativeCatalog current() {
        UserConnection connection = ViaFabricPlus.api().userConnection();
        ItemRewriter rewriter = connection != null ? connection.get(ItemRewriter.class) : null;
        return rewriter != null ? rewriter.creativeCatalog() : null;
    }

    /**
     * Keeps only canonical entries. An entry in a valid group whose icon is non-empty and also
     * canonical is filed under the icon's item id. Any other entry is filed under its own id. For
     * example, with javaItemId 5, an entry for item 9 in a group with canonical icon 5 is kept. An
     * entry for item 5 in a group with canonical icon 7 is dropped.
     */
    public static List<CreativeCatalog.Entry> entriesForDisplay(CreativeCatalog catalog, int javaItemId) {
        // Item ids of every canonical entry; a group icon acts as an anchor only if its id is in
        // this set.
        Set<Integer> canonicalItems = catalog.entries().stream()
                .filter(CreativeCatalog.Entry::canonical)
                .map(entry -> entry.javaItem().identifier())
                .collect(Collectors.toSet());
        return catalog.entries().stream()
                .filter(CreativeCatalog.Entry::canonical)
                .filter(entry -> {
                    // A group index outside the group list falls back to the entry's own id.
                    if (entry.groupIndex() < 0 || entry.groupIndex() >= catalog.groups().size()) {
                        return entry.javaItem().identifier() == javaItemId;
                    }
                    Item anchor = catalog.groups().get(entry.groupIndex()).icon();
                    if (anchor.isEmpty() || !canonicalItems.contains(anchor.identifier())) {
                        return entry.javaItem().identifier() == javaItemId;
                    }
                    return anchor.identifier() == javaItemId;
                })
                .toList();
    }

    /**
     * Returns ItemStack.EMPTY when there is no packet listener, since the registries needed for
     * decoding come from it.
     */
    public static ItemStack toNative(CreativeCatalog.Entry entry) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? ItemStack.EMPTY : toNative(entry.javaItem(), connection.registryAccess());
    }

    /**
     * Round-trips the item through a byte buffer: it is written in the V26_3 item layout and read
     * back by the game's optional item codec, so both layouts must agree byte for byte. Leftover
     * bytes count as a mismatch. Any failure, including that check, is rethrown as
     * IllegalArgumentException with the cause attached, and the buffer is released in every case.
     */
    public static ItemStack toNative(Item item, RegistryAccess registries) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            VersionedTypes.V26_3.item.write(buffer, item);
            ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing creative item data");
            }
            // The count is forced to one, whatever the encoded item carried.
            result.setCount(1);
            return result;
        } catch (Exception exception) {
            throw new IllegalArgumentException("Cannot decode creative item data", exception);
        } finally {
            buffer.release();
        }
    }
}
