/*
 * Stand-in for ViaFabricPlus core's main screen (small working replacement, see README): the mod's menu, whose footer
 * opens the settings.
 */
package com.viaversion.viafabricplus.screen.impl;

import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ViaFabricPlusScreen extends VFPScreen {

    public ViaFabricPlusScreen() {
        super(Component.literal("ViaFabricPlus"), false);
    }

    @Override
    protected void init() {
        addFooter(Button.builder(Component.translatable("base.viafabricplus.settings"), button -> setScreen(new SettingsScreen())).build());
        super.init();
    }
}
