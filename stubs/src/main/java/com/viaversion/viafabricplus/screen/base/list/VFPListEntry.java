/*
 * Stand-in for ViaFabricPlus core's VFPListEntry (small working replacement, see README): a row of a list screen.
 */
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class VFPListEntry {

    public abstract Component getNarration();

    public abstract void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight);

    /// Button 1 is the primary button.
    public boolean mappedMouseClicked(final double mouseX, final double mouseY, final int button) {
        return false;
    }
}
