/*
 * Stand-in for Minecraft's CreativeModeTab (plain stand-in of the host, see README): a titled tab at a row and column
 * whose contents its display items generator makes; building the contents hands the generator a display builder that
 * keeps the stacks for the tab and for the search tab, as each stack's visibility says. Every host tab is a category
 * tab.
 */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.flag.FeatureFlagSet;

public class CreativeModeTab {
    private final Row row;
    private final int column;
    private final Component displayName;
    private final Supplier<ItemStack> iconGenerator;
    private final DisplayItemsGenerator displayItemsGenerator;
    private final Type type = Type.CATEGORY;
    private List<ItemStack> displayItems = List.of();
    private List<ItemStack> displayItemsSearchTab = List.of();

    private CreativeModeTab(final Builder builder) {
        this.row = builder.row;
        this.column = builder.column;
        this.displayName = builder.displayName;
        this.iconGenerator = builder.iconGenerator;
        this.displayItemsGenerator = builder.displayItemsGenerator;
    }

    public static Builder builder(final Row row, final int column) {
        return new Builder(row, column);
    }

    public Component getDisplayName() {
        return displayName;
    }

    public ItemStack getIconItem() {
        // Calls the icon generator on every call, unlike Minecraft, whose tab keeps the first icon
        // it made.
        return iconGenerator.get();
    }

    public Row row() {
        return row;
    }

    public int column() {
        return column;
    }

    public Type getType() {
        return type;
    }

    /// Runs the display items generator with the parameters and keeps what it accepted.
    public void buildContents(final ItemDisplayParameters parameters) {
        final ItemDisplayBuilder builder = new ItemDisplayBuilder(this);
        displayItemsGenerator.accept(parameters, builder);
        displayItems = List.copyOf(builder.tabContents);
        displayItemsSearchTab = List.copyOf(builder.searchTabContents);
    }

    public List<ItemStack> getDisplayItems() {
        return displayItems;
    }

    public List<ItemStack> getSearchTabDisplayItems() {
        return displayItemsSearchTab;
    }

    public enum Row {
        TOP, BOTTOM
    }

    public enum Type {
        CATEGORY
    }

    /// Where an accepted stack shows: in its tab and the search tab, in its tab only, or in the search tab only.
    public enum TabVisibility {
        PARENT_AND_SIDE_TABS, PARENT_TAB_ONLY, SEARCH_TAB_ONLY
    }

    /// What the tab contents are built for.
    public record ItemDisplayParameters(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider holders) {

        public boolean needsUpdate(final FeatureFlagSet enabledFeatures, final boolean hasPermissions, final HolderLookup.Provider holders) {
            return !this.enabledFeatures.equals(enabledFeatures) || this.hasPermissions != hasPermissions || this.holders != holders;
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    public interface Output {
        void accept(ItemStack stack, TabVisibility visibility);

        default void accept(final ItemStack stack) {
            accept(stack, TabVisibility.PARENT_AND_SIDE_TABS);
        }
    }

    /// Collects the stacks of one tab while its contents are built; every stack must be a single item.
    static class ItemDisplayBuilder implements Output {
        private final CreativeModeTab tab;
        private final List<ItemStack> tabContents = new ArrayList<>();
        private final List<ItemStack> searchTabContents = new ArrayList<>();

        ItemDisplayBuilder(final CreativeModeTab tab) {
            this.tab = tab;
        }

        @Override
        public void accept(final ItemStack stack, final TabVisibility visibility) {
            if (stack.getCount() != 1) {
                throw new IllegalArgumentException("Stack size must be exactly 1, was " + stack.getCount() + " in tab "
                        + tab.getDisplayName().getString());
            }
            // Unlike Minecraft, this stub refuses no stack added twice and drops no item whose
            // feature is off.
            if (visibility != TabVisibility.SEARCH_TAB_ONLY) {
                tabContents.add(stack);
            }
            if (visibility != TabVisibility.PARENT_TAB_ONLY) {
                searchTabContents.add(stack);
            }
        }
    }

    public static class Builder {
        private final Row row;
        private final int column;
        private Component displayName = Component.literal("");
        private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {
        };

        private Builder(final Row row, final int column) {
            this.row = row;
            this.column = column;
        }

        public Builder title(final Component displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder icon(final Supplier<ItemStack> iconGenerator) {
            this.iconGenerator = iconGenerator;
            return this;
        }

        public Builder displayItems(final DisplayItemsGenerator displayItemsGenerator) {
            this.displayItemsGenerator = displayItemsGenerator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(this);
        }
    }
}
