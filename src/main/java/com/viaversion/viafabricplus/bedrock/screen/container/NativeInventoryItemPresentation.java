/*
 * Builds the property values that an inventory slot or the cursor item needs for native display:
 * stack count, durability, lock flags and optional hover text. values reads the stack's custom
 * data and rejects bundles. It then takes the lock level from lock and the hover text from hover.
 * hover copies the retained item snapshot from Minecraft's NBT model into the ViaVersion NBT model
 * through a size-capped buffer, then builds the text from the parsed user data.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.nbt.io.NBTIO;
import com.viaversion.nbt.limiter.TagLimiter;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.raphimc.viabedrock.api.model.NativeItemHoverText;
import net.raphimc.viabedrock.api.model.NativeItemStackData;

final class NativeInventoryItemPresentation {
    private NativeInventoryItemPresentation() {
    }

    /**
     * A null showTags means the lock-display setting is unknown. That is only an error when a
     * non-empty stack actually carries a lock.
     */
    static Map<String, JsonElement> values(
        final ItemStack stack,
        final boolean cursor,
        final Boolean showTags
    ) {
        final CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        // Absent custom data is treated as an empty compound, so the lookups below fall back to
        // their defaults.
        final CompoundTag custom = customData == null ? new CompoundTag() : customData.copyTag();
        final String identifier = custom.getStringOr("viabedrock:item_identifier", "");
        if (
            // Native bundle storage has no display model yet.
            stack.has(DataComponents.BUNDLE_CONTENTS)
                || identifier.equals("minecraft:bundle")
                || (identifier.startsWith("minecraft:") && identifier.endsWith("_bundle"))
        ) {
            throw new IllegalArgumentException("Native bundle storage presentation is not yet supported");
        }
        final int lock = lock(custom);
        // lock runs first and throws on a malformed retained stack, even for stacks whose lock
        // would never be shown.
        if (lock != 0 && !stack.isEmpty() && showTags == null) {
            throw new IllegalArgumentException("Native locked-item gamerule is unavailable");
        }
        // Lock flags appear only when showTags is exactly TRUE. With FALSE, all three lock keys
        // are false.
        final boolean showLock = !stack.isEmpty() && Boolean.TRUE.equals(showTags);

        // The cursor item uses the selected-item bag ids.
        final String item = cursor ? "#selected_item_" : "#item_";
        // Durability keys use the item prefix, and lock keys use the selected prefix. Both
        // prefixes are "#item_" for a slot but differ for the cursor.
        final String selected = cursor ? "#inventory_selected_item_" : "#item_";
        final Map<String, JsonElement> result = new HashMap<>();
        result.put(
            cursor ? "#inventory_selected_item_stack_count" : "#inventory_stack_count",
            new JsonPrimitive(stack.getCount())
        );
        result.put(item + "durability_visible", new JsonPrimitive(stack.isDamageableItem() && stack.isDamaged()));
        result.put(item + "durability_total_amount", new JsonPrimitive(stack.getMaxDamage()));
        // The current amount is the remaining durability: a maximum of 250 with 40 damage gives
        // 210.
        result.put(item + "durability_current_amount", new JsonPrimitive(stack.getMaxDamage() - stack.getDamageValue()));
        // Lock level 2 sets lock_in_inventory and level 1 sets lock_in_slot. Any nonzero level
        // sets the general lock key, so level 1 yields false, true, true for the three keys.
        result.put(selected + "lock_in_inventory", new JsonPrimitive(showLock && lock == 2));
        result.put(selected + "lock_in_slot", new JsonPrimitive(showLock && lock == 1));
        result.put(selected + "lock", new JsonPrimitive(showLock && lock != 0));
        final String hover = hover(stack, custom);
        // When hover is null, the hover key is left out rather than set to an empty value.
        if (hover != null) {
            result.put("#hover_text", new JsonPrimitive(hover));
        }
        return Map.copyOf(result);
    }

    /**
     * Returns an empty string for an empty stack. It returns null when there is no retained
     * compound, when the data is too large, or when parsing fails.
     */
    static String hover(final ItemStack item, final CompoundTag custom) {
        if (item.isEmpty()) {
            return "";
        }
        if (!(custom.get("viabedrock:item_stack") instanceof final CompoundTag retained)) {
            return null;
        }
        // Keep hover construction bounded.
        if (retained.sizeInBytes() > 1024 * 1024) {
            return null;
        }
        try {
            final BoundedBytes bytes = new BoundedBytes();
            // Writing with Minecraft's NBT writer and reading back with the ViaVersion reader
            // converts between the two tag models. The read is capped by a byte and nesting
            // limiter.
            NbtIo.write(retained, new DataOutputStream(bytes));
            final com.viaversion.nbt.tag.CompoundTag tag = NBTIO.readTag(
                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                TagLimiter.create(1024 * 1024, 64),
                true,
                com.viaversion.nbt.tag.CompoundTag.class
            );
            final NativeItemStackData snapshot = NativeItemStackData.fromTag(tag);
            return snapshot == null ? null : NativeItemHoverText.custom(false, snapshot.userData());
        } catch (final IOException | IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Caps serialized hover data at 1 MiB. Both write overrides check the limit before delegating
     * to the parent buffer.
     */
    private static final class BoundedBytes extends ByteArrayOutputStream {
        @Override
        public synchronized void write(final int value) {
            require(1);
            super.write(value);
        }

        @Override
        public synchronized void write(final byte[] bytes, final int offset, final int length) {
            require(length);
            super.write(bytes, offset, length);
        }

        private void require(final int length) {
            // Comparing count with the limit minus length avoids overflowing count + length. With
            // count 1048570 and length 10, 1048566 < count, so it throws.
            if (length < 0 || count > 1024 * 1024 - length) {
                throw new IllegalArgumentException("Retained native hover data exceeds its work limit");
            }
        }
    }

    /**
     * Returns 0 when there is no retained stack, no user_data compound, or no byte lock entry. A
     * retained entry that is not a compound with int version 3 throws instead. The byte is read
     * unsigned, so -1 becomes 255: that sets the general lock flag but neither specific one.
     */
    static int lock(final CompoundTag custom) {
        final Tag snapshot = custom.get("viabedrock:item_stack");
        if (snapshot == null) {
            return 0;
        }
        if (!(snapshot instanceof final CompoundTag stack)
            || !(stack.get("version") instanceof final IntTag version)
            || version.intValue() != 3
        ) {
            throw new IllegalArgumentException("Invalid retained native inventory stack");
        }
        final Tag userData = stack.get("user_data");
        if (!(userData instanceof final CompoundTag tag)) {
            return 0;
        }
        return tag.get("minecraft:item_lock") instanceof final ByteTag value
            ? Byte.toUnsignedInt(value.byteValue())
            : 0;
    }
}
