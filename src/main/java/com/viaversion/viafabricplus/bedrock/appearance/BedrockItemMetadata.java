/*
 * Reads the Bedrock item identifier and animation data that are stored under viabedrock keys in an
 * item's custom data, and memoizes the result per CustomData instance. get() parses on first use,
 * while clear() drops every cached entry.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.raphimc.viabedrock.protocol.model.ItemAnimationData;

public record BedrockItemMetadata(String identifier, ItemAnimationData animation) {
    private static final BedrockItemMetadata EMPTY = new BedrockItemMetadata(null, ItemAnimationData.EMPTY);
    /**
     * Guava weak keys compare by identity and let an entry vanish once its CustomData is no longer
     * referenced.
     */
    private static final Map<CustomData, BedrockItemMetadata> CACHE = new MapMaker().weakKeys().makeMap();

    public static BedrockItemMetadata get(CustomData customData) {
        // Null custom data yields a shared value with a null identifier and empty animation data.
        if (customData == null) return EMPTY;
        return CACHE.computeIfAbsent(customData, BedrockItemMetadata::read);
    }

    private static BedrockItemMetadata read(CustomData customData) {
        final CompoundTag tag = customData.copyTag();
        final String identifier = tag.getString("viabedrock:item_identifier").orElse(null);
        // A negative use duration is treated as absent, so Item.fromIdentifiers keeps its own
        // maxUseTicks.
        final Integer useDurationTicks = tag.getInt("viabedrock:item_use_duration").filter(ticks -> ticks >= 0).orElse(null);

        final CompoundTag source = tag.getCompoundOrEmpty("viabedrock:item_animation");
        // Non-string list entries are dropped.
        final var tags = source.getListOrEmpty("tags").stream().flatMap(value -> value.asString().stream()).toList();
        final Integer swingDurationTicks = source.getInt("swing_duration_ticks").orElse(null);
        // Missing kinetic fields default to 0, while a missing compound leaves kineticWeapon null.
        final ItemAnimationData.KineticWeapon kineticWeapon = source.getCompound("kinetic_weapon").map(value -> new ItemAnimationData.KineticWeapon(
            value.getIntOr("delay", 0),
            value.getIntOr("damage_duration", 0),
            value.getIntOr("knockback_duration", 0),
            value.getIntOr("dismount_duration", 0)
        )).orElse(null);
        return new BedrockItemMetadata(identifier, new ItemAnimationData(useDurationTicks, tags, swingDurationTicks, kineticWeapon));
    }

    public static void clear() {
        CACHE.clear();
    }
}
