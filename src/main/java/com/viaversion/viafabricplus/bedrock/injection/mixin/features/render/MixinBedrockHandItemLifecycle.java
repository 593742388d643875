/*
 * Replaces FirstPersonHandsAndItems.tick for players that have a native first-person appearance.
 * For those players, each hand's equip height and displayed stack are driven by
 * NativeHandItemState.advance rather than by Java's tick. For each hand, the shown stack and the
 * player's current stack are classified as RETAIN, UPDATE or ANIMATE, ignoring the
 * viabedrock:item_stack custom data entry. The shadowed height fields are then written back, and
 * the displayed stack is swapped only when the advanced state asks for it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;

import net.minecraft.client.player.FirstPersonHandsAndItems;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.raphimc.viabedrock.api.model.NativeHandItemState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(FirstPersonHandsAndItems.class)
public abstract class MixinBedrockHandItemLifecycle {
    @Shadow
    private ItemStack mainHandItem;
    @Shadow
    private ItemStack offHandItem;
    @Shadow
    private float mainHandHeight;
    @Shadow
    private float oMainHandHeight;
    @Shadow
    private float offHandHeight;
    @Shadow
    private float oOffHandHeight;

    @Shadow
    protected abstract boolean shouldInstantlyReplaceVisibleItem(ItemStack previous, ItemStack current, LocalPlayer player);

    @WrapMethod(method = "tick")
    private void tickNativeHands(LocalPlayer player, Operation<Void> original) {
        // Players without the native appearance get Java's tick unchanged.
        if (!BedrockPlayerSkins.hasNativeFirstPersonAppearance(player)) {
            original.call(player);
            return;
        }

        ItemStack nextMainHand = player.getMainHandItem();
        ItemStack nextOffHand = player.getOffhandItem();
        NativeHandItemState mainHand = NativeHandItemState.advance(
                mainHandHeight,
                classifyJavaReplacement(mainHandItem, nextMainHand, player)
        );
        NativeHandItemState offHand = NativeHandItemState.advance(
                offHandHeight,
                classifyJavaReplacement(offHandItem, nextOffHand, player)
        );

        // The previous heights are taken from the advanced state, not from the old height fields,
        // so interpolation between ticks follows what NativeHandItemState reports.
        oMainHandHeight = mainHand.previousHeight();
        oOffHandHeight = offHand.previousHeight();
        mainHandHeight = mainHand.height();
        offHandHeight = offHand.height();
        if (mainHand.replaceItem()) {
            // A copy is stored so that later changes to the inventory stack do not alter the
            // displayed item.
            mainHandItem = nextMainHand.copy();
        }
        if (offHand.replaceItem()) {
            offHandItem = nextOffHand.copy();
        }
    }

    @Unique
    private NativeHandItemState.Replacement classifyJavaReplacement(ItemStack previous, ItemStack current, LocalPlayer player) {
        // Stacks that match fully, including all custom data, keep the shown item as it is.
        if (ItemStack.matches(previous, current)) {
            return NativeHandItemState.Replacement.RETAIN;
        }

        ItemStack previousVisual = javaComparisonStack(previous);
        ItemStack currentVisual = javaComparisonStack(current);
        // When the stacks differ only in the Bedrock custom data entry, the item is updated
        // without an equip animation.
        if (ItemStack.matches(previousVisual, currentVisual)) {
            return NativeHandItemState.Replacement.UPDATE;
        }

        // Otherwise Java's own rule picks between an instant swap and an animated one, using the
        // stripped stacks.
        return shouldInstantlyReplaceVisibleItem(previousVisual, currentVisual, player)
                ? NativeHandItemState.Replacement.UPDATE
                : NativeHandItemState.Replacement.ANIMATE;
    }

    /**
     * Returns the stack without the Bedrock item stack custom data, so only visible differences are compared.
     */
    @Unique
    private static ItemStack javaComparisonStack(ItemStack stack) {
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) {
            return stack;
        }

        // The copied tag is edited so that the original stack's data is left as it was.
        CompoundTag data = customData.copyTag();
        // A tag holding other entries but no Bedrock key is returned as is. An empty tag falls
        // through and ends with the component removed. For example, {viabedrock:item_stack, foo}
        // becomes a copy keeping only foo, and {viabedrock:item_stack} becomes a copy with no
        // custom data.
        if (!data.contains("viabedrock:item_stack") && !data.isEmpty()) {
            return stack;
        }

        data.remove("viabedrock:item_stack");
        ItemStack visual = stack.copy();
        if (data.isEmpty()) {
            visual.remove(DataComponents.CUSTOM_DATA);
        } else {
            visual.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        }
        return visual;
    }
}
