/*
 * Replacement of extended ViaBedrock's BedrockMappingData, written from the mod's calls: the Java item ids by item
 * identifier, taken from the items the host's item registry holds.
 */
package net.raphimc.viabedrock.protocol.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public final class BedrockMappingData {
    private Map<String, Integer> javaItems;

    /// Java item identifier (e.g. "minecraft:bucket") to Java item id.
    public synchronized Map<String, Integer> getJavaItems() {
        if (javaItems == null) {
            final Map<String, Integer> items = new LinkedHashMap<>();
            for (final Item item : BuiltInRegistries.ITEM) {
                items.put(BuiltInRegistries.ITEM.getKey(item).toString(), BuiltInRegistries.ITEM.getId(item));
            }
            javaItems = Collections.unmodifiableMap(items);
        }
        return javaItems;
    }
}
