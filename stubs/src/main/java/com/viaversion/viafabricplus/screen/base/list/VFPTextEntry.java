/*
 * Stand-in for ViaFabricPlus core's VFPTextEntry (small working replacement, see README): a row of plain text.
 */
package com.viaversion.viafabricplus.screen.base.list;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class VFPTextEntry extends VFPListEntry {
    private final Component text;

    public VFPTextEntry(final Component text) {
        this.text = text;
    }

    @Override
    public Component getNarration() {
        return text;
    }

    @Override
    public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        graphics.text(Minecraft.getInstance().font, text, 3, 4, 0xFFFFFFFF);
    }
}
