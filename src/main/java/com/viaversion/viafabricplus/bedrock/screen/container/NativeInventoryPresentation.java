/*
 * Turns a native inventory screen into a renderable frame. The two permitted implementations
 * resolve a menu id, title, slot list, cursor property values and lock display setting into a
 * Frame, and also report a revision number.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;

sealed interface NativeInventoryPresentation permits NativeContainerPresentation, NativeCookingPresentation {
    Frame resolve(int menuId, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Boolean showTags);

    long revision();

    record Frame(
        JsonObject scene,
        int containerSlots,
        Map<Integer, ItemStack> recipes,
        CookingUi.RecipeActionScope recipeActions
    ) {
        /**
         * Rejects a null scene or a negative slot count. Map.copyOf makes recipes immutable and
         * fails on a null map, key or value. A null recipe action scope also fails.
         */
        public Frame {
            if (containerSlots < 0 || scene == null) {
                throw new IllegalArgumentException("Invalid native inventory frame");
            }
            recipes = Map.copyOf(recipes);
            Objects.requireNonNull(recipeActions);
        }
    }
}
