/*
 * Stand-in for ViaFabricPlus core's SettingGroup (small working replacement, see README): a titled group of settings.
 */
package com.viaversion.viafabricplus.api.settings.base;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class SettingGroup {
    private final Component name;
    private final List<Setting<?>> settings = new ArrayList<>();

    public SettingGroup(final Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }

    public List<Setting<?>> getSettings() {
        return settings;
    }
}
