/*
 * Replacement of extended ViaBedrock's CookingNavigation, written from the mod's calls: moving the cooking recipe book's
 * left tab with the tab decrement/increment buttons. Tabs use Bedrock's left-tab numbers: 1 construction (the block
 * recipes), 2 equipment (the food recipes), 3 items (the other item recipes), 4 nature (no cooking recipes) and 5 search
 * (always there). A move steps over tabs without recipes and wraps around; it only applies in the recipe book layout.
 */
package net.raphimc.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;

public final class CookingNavigation {
    private static final int SEARCH_TAB = 5;

    private CookingNavigation() {
    }

    /// The tab after moving delta tabs from tab; refresh is false when nothing changes (not the recipe book layout, no
    /// other tab with recipes, or no move).
    public static Move moveTab(final boolean forcedRecipeBookLayout, final int layout, final int foodCount, final int itemCount,
                               final int blockCount, final int tab, final int delta) {
        final int effective = forcedRecipeBookLayout ? CookingUi.Book.RECIPE_BOOK_LAYOUT
                : layout == 0 ? CookingUi.Book.SURVIVAL_LAYOUT : layout;
        if (effective != CookingUi.Book.RECIPE_BOOK_LAYOUT || delta == 0) {
            return new Move(tab, false);
        }
        final List<Integer> tabs = new ArrayList<>();
        if (blockCount > 0) {
            tabs.add(1);
        }
        if (foodCount > 0) {
            tabs.add(2);
        }
        if (itemCount > 0) {
            tabs.add(3);
        }
        tabs.add(SEARCH_TAB);
        int position = tabs.indexOf(tab);
        if (position < 0) {
            // From a tab without recipes, the first step lands on the nearest tab in the move's direction.
            position = 0;
            while (position < tabs.size() && tabs.get(position) < tab) {
                position++;
            }
            position = delta > 0 ? position - 1 : position;
        }
        final int next = tabs.get(Math.floorMod(position + delta, tabs.size()));
        return new Move(next, next != tab);
    }

    /// The resulting tab and whether it differs (so the options must be sent and the view refreshed).
    public record Move(int tab, boolean refresh) {
    }
}
