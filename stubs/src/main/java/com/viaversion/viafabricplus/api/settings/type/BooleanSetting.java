/*
 * Stand-in for ViaFabricPlus core's BooleanSetting (small working replacement, see README).
 */
package com.viaversion.viafabricplus.api.settings.type;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;

import net.minecraft.network.chat.Component;

public class BooleanSetting extends Setting<Boolean> {

    public BooleanSetting(final SettingGroup parent, final Component name, final boolean defaultValue) {
        super(parent, name, defaultValue);
    }

    public boolean isActive() {
        return value();
    }
}
