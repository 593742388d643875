/*
 * Stand-in for Minecraft's ItemStack (plain stand-in of the host, see README): an item, a count and components. Its
 * optional stream codec writes the Java protocol's optional item stack in its plainest form: VarInt count, and when
 * it is above 0 the VarInt item id (in the buffer's item registry), then VarInt counts of added and removed components,
 * which are always 0 (stacks with components are not written, other counts are refused). An item can be damaged when
 * its max damage component is above 0; its damage is the damage component, kept within that. It glints when it holds
 * enchantments; its use animation and duration are its item's.
 */
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(final RegistryFriendlyByteBuf buffer) {
            final int count = buffer.readVarInt();
            if (count <= 0) {
                return EMPTY;
            }
            final int id = buffer.readVarInt();
            final Item item = buffer.registryAccess().lookupOrThrow(Registries.ITEM).byId(id);
            if (item == null) {
                throw new IllegalArgumentException("Unknown item id " + id);
            }
            final int added = buffer.readVarInt();
            final int removed = buffer.readVarInt();
            if (added != 0 || removed != 0) {
                throw new IllegalArgumentException("Item components are not supported: " + added + " added, " + removed + " removed");
            }
            return new ItemStack(item, count);
        }

        @Override
        public void encode(final RegistryFriendlyByteBuf buffer, final ItemStack stack) {
            if (stack.isEmpty()) {
                buffer.writeVarInt(0);
                return;
            }
            if (!stack.components.isEmpty()) {
                throw new IllegalArgumentException("Item components are not supported");
            }
            final Registry<Item> items = buffer.registryAccess().lookupOrThrow(Registries.ITEM);
            final int id = items.getId(stack.item);
            if (id < 0) {
                throw new IllegalArgumentException("Unregistered item " + stack.item);
            }
            buffer.writeVarInt(stack.count);
            buffer.writeVarInt(id);
            buffer.writeVarInt(0);
            buffer.writeVarInt(0);
        }
    };
    private final Item item;
    private int count;
    /**
     * Only components set on this stack exist here, unlike Minecraft, whose stack also carries its
     * item's default components.
     */
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(final Item item, final int count) {
        this.item = item;
        this.count = count;
    }

    public ItemStack(final Item item) {
        this(item, 1);
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(final Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(final int count) {
        this.count = count;
    }

    /// The component's value, or null when the stack has none.
    @SuppressWarnings("unchecked")
    public <T> T get(final DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(final DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /// Takes the component off; its value, or null.
    @SuppressWarnings("unchecked")
    public <T> T remove(final DataComponentType<? extends T> type) {
        if (this == EMPTY) {
            return null;
        }
        return (T) components.remove(type);
    }

    public boolean isDamageableItem() {
        // Ignores the unbreakable component, which makes a stack not damageable in Minecraft.
        return getMaxDamage() > 0;
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage()));
    }

    public void setDamageValue(final int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage())));
    }

    /// Same item and components, any count.
    public static boolean isSameItemSameComponents(final ItemStack first, final ItemStack second) {
        if (first.isEmpty() || second.isEmpty()) {
            return first.isEmpty() && second.isEmpty();
        }
        return first.getItem() == second.getItem() && first.components.equals(second.components);
    }

    /// Same item, components and count (empty stacks match each other).
    public static boolean matches(final ItemStack first, final ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrDefault(final DataComponentType<? extends T> type, final T fallback) {
        final Object value = components.get(type);
        return value == null ? fallback : (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(final DataComponentType<T> type, final T value) {
        if (this == EMPTY) {
            throw new UnsupportedOperationException("The empty stack holds no components");
        }
        return (T) components.put(type, value);
    }

    public ItemUseAnimation getUseAnimation() {
        return item.getUseAnimation(this);
    }

    public int getUseDuration(final LivingEntity entity) {
        return item.getUseDuration(this, entity);
    }

    /// Whether the stack shows the enchantment glint: when it holds enchantments.
    public boolean hasFoil() {
        // Only enchantments count here; Minecraft first honours the glint override component.
        final ItemEnchantments enchantments = get(DataComponents.ENCHANTMENTS);
        return enchantments != null && !enchantments.levels().isEmpty();
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        final ItemStack copy = new ItemStack(item, count);
        copy.components.putAll(components);
        return copy;
    }
}
