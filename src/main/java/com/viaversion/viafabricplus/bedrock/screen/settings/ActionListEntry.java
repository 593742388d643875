/*
 * A settings-list row for an ActionSetting that draws the setting's name centered over a
 * translucent white band and runs the setting when clicked with button 1.
 */
package com.viaversion.viafabricplus.bedrock.screen.settings;

import com.viaversion.viafabricplus.bedrock.settings.ActionSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ActionListEntry extends VFPListEntry {
    private final ActionSetting setting;

    public ActionListEntry(final ActionSetting setting) {
        this.setting = setting;
    }

    @Override
    public Component getNarration() {
        return setting.getName();
    }

    @Override
    public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        graphics.fill(0, 0, entryWidth, entryHeight, 0x40FFFFFF);
        // The text starts at half of the row width minus the text width; for example, a 200-wide
        // row and a 60-wide name put the text at x 70.
        graphics.text(Minecraft.getInstance().font, setting.getName(), (entryWidth - Minecraft.getInstance().font.width(setting.getName())) / 2, 4, 0xFFFFFFFF);
    }

    @Override
    public boolean mappedMouseClicked(final double mouseX, final double mouseY, final int button) {
        // Any other button returns false, so this row does not consume the click.
        if (button != 1) {
            return false;
        }
        setting.run();
        return true;
    }
}
