/*
 * Stand-in for ViaFabricPlus core's VFPListEntry (small working replacement, see README): a row of a list screen; it
 * draws itself and takes clicks in its own coordinates (from its top left corner).
 */
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class VFPListEntry extends ObjectSelectionList.Entry<VFPListEntry> {

    @Override
    public abstract Component getNarration();

    public abstract void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight);

    /// Button 1 is the primary button.
    public boolean mappedMouseClicked(final double mouseX, final double mouseY, final int button) {
        return false;
    }

    @Override
    public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(getX(), getY());
        mappedRender(graphics, getWidth(), getHeight());
        graphics.pose().popMatrix();
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
        return mappedMouseClicked(event.x() - getX(), event.y() - getY(), event.button());
    }
}
