package com.viaversion.viafabricplus.bedrock.settings;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;

import net.minecraft.network.chat.Component;

/// A settings row that runs an action instead of holding a value.
public final class ActionSetting extends Setting<Runnable> {

    public ActionSetting(final SettingGroup parent, final Component name, final Runnable action) {
        super(parent, name, action);
    }

    /**
     * Runs the action held as this setting's value, directly on the calling thread.
     */
    public void run() {
        value().run();
    }
}
