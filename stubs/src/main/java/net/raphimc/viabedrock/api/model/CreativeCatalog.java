/*
 * Replacement of extended ViaBedrock's CreativeCatalog view, written from the mod's calls: the server's creative items
 * (each with its creative network id, its Java item, the index of its group, or -1 for none, and whether it is the
 * entry shown for its item) and their groups (each with its icon item). The protocol's decoded catalog
 * (protocol.model.CreativeCatalog) is one.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.List;

public interface CreativeCatalog {
    List<Entry> entries();

    List<Group> groups();

    record Entry(int netId, Item javaItem, int groupIndex, boolean canonical) {
    }

    record Group(Item icon) {
    }
}
