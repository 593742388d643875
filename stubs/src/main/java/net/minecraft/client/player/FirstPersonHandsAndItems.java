/*
 * Stand-in for Minecraft's FirstPersonHandsAndItems (plain stand-in of the host, see README): the items the local
 * player's first-person hands show and how far each hand is raised. Each tick a hand eases (at most 0.4) towards
 * raised while it shows the held item and towards lowered while the held item changed; the shown item is replaced
 * once the hand is down, or at once when only an unseen part of the item changed.
 */
package net.minecraft.client.player;

import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItems {
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offHandItem = ItemStack.EMPTY;
    private float mainHandHeight;
    private float oMainHandHeight;
    private float offHandHeight;
    private float oOffHandHeight;

    public void tick(final LocalPlayer player) {
        oMainHandHeight = mainHandHeight;
        oOffHandHeight = offHandHeight;
        final ItemStack main = player.getMainHandItem();
        final ItemStack off = player.getOffhandItem();
        if (ItemStack.matches(mainHandItem, main) || shouldInstantlyReplaceVisibleItem(mainHandItem, main, player)) {
            mainHandItem = main;
        }
        if (ItemStack.matches(offHandItem, off) || shouldInstantlyReplaceVisibleItem(offHandItem, off, player)) {
            offHandItem = off;
        }
        // The target is always 1.0 here; Minecraft's is the cube of the attack strength scale, so
        // a hand dips after a swing.
        mainHandHeight += Mth.clamp((mainHandItem == main ? 1.0F : 0.0F) - mainHandHeight, -0.4F, 0.4F);
        offHandHeight += Mth.clamp((offHandItem == off ? 1.0F : 0.0F) - offHandHeight, -0.4F, 0.4F);
        if (mainHandHeight < 0.1F) {
            mainHandItem = main;
        }
        if (offHandHeight < 0.1F) {
            offHandItem = off;
        }
    }

    /// True when the two stacks differ only in what is not shown: the same item and count.
    protected boolean shouldInstantlyReplaceVisibleItem(final ItemStack previous, final ItemStack current, final LocalPlayer player) {
        return !previous.isEmpty() && previous.getItem() == current.getItem() && previous.getCount() == current.getCount();
    }

    /// The frame's state of the hands.
    public void extract(final FirstPersonHandsAndItemsRenderState state) {
        state.mainHandItem = mainHandItem;
        state.offHandItem = offHandItem;
        state.mainHandHeight = mainHandHeight;
        state.oldMainHandHeight = oMainHandHeight;
        state.offHandHeight = offHandHeight;
        state.oldOffHandHeight = oOffHandHeight;
    }
}
