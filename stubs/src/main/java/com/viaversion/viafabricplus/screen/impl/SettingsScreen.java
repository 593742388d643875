/*
 * Stand-in for ViaFabricPlus core's settings screen (small working replacement, see README): a list that draws and
 * takes clicks for a title row for each settings group, then a row for each of its settings.
 */
package com.viaversion.viafabricplus.screen.impl;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.api.settings.type.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.type.ModeSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPList;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPTextEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class SettingsScreen extends Screen {

    public SettingsScreen() {
        super(Component.translatable("screen.viafabricplus.settings"));
    }

    @Override
    protected void init() {
        final VFPList list = addRenderableWidget(new VFPList(minecraft, width, height, 30, 30, 16));
        for (final SettingGroup group : ViaFabricPlus.api().settingGroups()) {
            list.children().add(new VFPTextEntry(group.getName()));
            for (final Setting<?> setting : group.getSettings()) {
                list.children().add(entry(setting));
            }
        }
    }

    /// The row that shows a setting: its name and value; a click turns a switch or moves to the next mode.
    public static VFPListEntry entry(final Setting<?> setting) {
        return new VFPListEntry() {
            @Override
            public Component getNarration() {
                return Component.literal(setting.getName().getString() + ": " + setting.value());
            }

            @Override
            public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
                graphics.text(Minecraft.getInstance().font, getNarration(), 3, 4, 0xFFFFFFFF);
            }

            @Override
            public boolean mappedMouseClicked(final double mouseX, final double mouseY, final int button) {
                if (setting instanceof BooleanSetting toggle) {
                    toggle.setValue(!toggle.isActive());
                } else if (setting instanceof ModeSetting<?> mode) {
                    mode.cycle();
                } else {
                    return false;
                }
                return true;
            }
        };
    }
}
