/*
 * Stand-in for ViaFabricPlus core's VFPList (small working replacement, see README): the list of its list screens,
 * placed between a top and a bottom margin of the screen.
 */
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ObjectSelectionList;

public class VFPList extends ObjectSelectionList<VFPListEntry> {

    public VFPList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int entryHeight) {
        super(minecraft, width, Math.max(0, height - top - bottom), top, entryHeight);
    }
}
