package com.viaversion.viafabricplus.bedrock.settings;

import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.api.settings.base.SettingGroup;

import net.minecraft.network.chat.Component;

/// How far away, in chunks, legacy Bedrock particles are still shown.
public final class ParticleViewDistanceSetting extends Setting<Integer> {
    public static final int MIN = 2;
    public static final int MAX = 32;

    public ParticleViewDistanceSetting(final SettingGroup parent, final Component name, final int defaultValue) {
        super(parent, name, defaultValue);
    }

    /// Steps the distance by the given number of chunks, wrapping around at either end of the range.
    public void step(final int chunks) {
        final int next = value() + chunks;
        // Going past either end jumps to the opposite end rather than carrying the remainder.
        // Example: at 31, a step of +4 gives 2, and at 2, a step of -1 gives 32.
        setValue(next > MAX ? MIN : next < MIN ? MAX : next);
    }
}
