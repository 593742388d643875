/*
 * A settings-list row that shows the particle view distance as one translated line of name and
 * current value, and changes that value by a fixed step when clicked.
 */
package com.viaversion.viafabricplus.bedrock.screen.settings;

import com.viaversion.viafabricplus.bedrock.settings.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public final class ParticleViewDistanceEntry extends VFPListEntry {
    /**
     * The size of each click's change, passed to setting.step as +2 or -2.
     */
    private static final int STEP = 2;
    private final ParticleViewDistanceSetting setting;

    public ParticleViewDistanceEntry(final ParticleViewDistanceSetting setting) {
        this.setting = setting;
    }

    @Override
    public Component getNarration() {
        return Component.translatable("bedrock_settings.viafabricplus.particle_view_distance.value", setting.getName(), setting.value());
    }

    @Override
    public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        // The drawn text reuses getNarration, so the row shows the same string that is narrated.
        graphics.text(Minecraft.getInstance().font, getNarration(), 3, 4, 0xFFFFFFFF);
    }

    /// The primary button moves the distance out, the secondary button back in.
    @Override
    public boolean mappedMouseClicked(final double mouseX, final double mouseY, final int button) {
        // Buttons other than 1 and 3 return false and leave the click unconsumed; button 1 steps
        // by +2 and button 3 by -2.
        if (button != 1 && button != 3) {
            return false;
        }
        setting.step(button == 1 ? STEP : -STEP);
        return true;
    }
}
