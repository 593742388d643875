/*
 * Stand-in for ViaFabricPlus core's ModeSetting (small working replacement, see README): one of a fixed list of
 * options.
 */
package com.viaversion.viafabricplus.api.settings.type;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;

import java.util.List;

import net.minecraft.network.chat.Component;

public class ModeSetting<T> extends Setting<T> {
    private final List<T> options;

    public ModeSetting(final SettingGroup parent, final Component name, final List<T> options) {
        super(parent, name, options.getFirst());
        this.options = List.copyOf(options);
    }

    public List<T> options() {
        return options;
    }

    /// Moves to the next option, after the last back to the first.
    public void cycle() {
        setValue(options.get((options.indexOf(value()) + 1) % options.size()));
    }
}
