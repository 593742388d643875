/*
 * Stand-in for ViaFabricPlus core's Setting (small working replacement, see README): a named value in a group.
 */
package com.viaversion.viafabricplus.api.settings.base;

import net.minecraft.network.chat.Component;

public abstract class Setting<T> {
    private final Component name;
    private final T defaultValue;
    private T value;

    protected Setting(final SettingGroup parent, final Component name, final T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.value = defaultValue;
        parent.getSettings().add(this);
    }

    public Component getName() {
        return name;
    }

    public T value() {
        return value;
    }

    public void setValue(final T value) {
        this.value = value;
    }

    public T defaultValue() {
        return defaultValue;
    }
}
