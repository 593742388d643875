package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// The emote wheel: the four emotes of the account's active character, top, right, bottom and left. Choosing a
/// ready emote plays it (which closes the wheel); the others show why they cannot play yet.
public final class BedrockEmoteWheelScreen extends Screen {
    private static final int SLOTS = 4;
    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int RADIUS = 44;
    // Offsets of the four wheel positions from the centre: top, right, bottom, left.
    private static final int[] X = {0, 1, 0, -1};
    private static final int[] Y = {-1, 0, 1, 0};
    private final Button[] slots = new Button[SLOTS];

    public BedrockEmoteWheelScreen() {
        super(Component.translatable("bedrock_emote_wheel.viafabricplus.title"));
    }

    @Override
    protected void init() {
        final int centerX = this.width / 2;
        final int centerY = this.height / 2;
        for (int slot = 0; slot < SLOTS; slot++) {
            // A copy per slot for the click handler, because the loop variable changes.
            final int index = slot;
            // Left and right buttons sit a half button plus half RADIUS from the centre. With
            // centre x 200, right spans 222–342 and left 58–178, leaving a 44 gap; top and bottom
            // span 140–260.
            final int x = centerX + X[slot] * (BUTTON_WIDTH / 2 + RADIUS / 2) - BUTTON_WIDTH / 2;
            // Top and bottom sit RADIUS above and below the centre. With centre y 120, the top
            // button starts at 66.
            final int y = centerY + Y[slot] * RADIUS - BUTTON_HEIGHT / 2;
            this.slots[slot] = this.addRenderableWidget(Button.builder(label(slot), button -> BedrockEmotePlayback.play(index))
                .bounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).build());
        }
        this.addRenderableWidget(Button.builder(Component.translatable("bedrock_emote_wheel.viafabricplus.refresh"),
                button -> BedrockEmotePlayback.refresh())
            .bounds(centerX - BUTTON_WIDTH / 2, centerY + RADIUS + BUTTON_HEIGHT / 2 + 8, BUTTON_WIDTH, BUTTON_HEIGHT).build());
    }

    @Override
    public void tick() {
        // Emotes finish downloading while the wheel is open.
        for (int slot = 0; slot < SLOTS; slot++) {
            // Labels are read again every tick, so slots change from downloading to the emote's
            // name. Slots are null before init.
            if (this.slots[slot] != null) this.slots[slot].setMessage(label(slot));
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        graphics.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2,
            this.height / 2 - RADIUS - BUTTON_HEIGHT / 2 - 8 - this.font.lineHeight, 0xFFFFFFFF);
        final Component status = status();
        if (status != null) {
            graphics.text(this.font, status, (this.width - this.font.width(status)) / 2,
                this.height / 2 + RADIUS + BUTTON_HEIGHT / 2 + 8 + BUTTON_HEIGHT + 4, 0xFFA0A0A0);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    /// The wheel does not pause a single-player game (overrides the game's Screen.isPauseScreen).
    public boolean isPauseScreen() {
        return false;
    }

    /// The whole wheel's state: still loading, failed, or nothing to say.
    static Component status() {
        if (BedrockEmotePlayback.loading()) return Component.translatable("bedrock_emote_wheel.viafabricplus.loading");
        if (BedrockEmotePlayback.failed()) return Component.translatable("bedrock_emote_wheel.viafabricplus.failed");
        // Null means there is nothing to show, and the caller then draws no line.
        return null;
    }

    /// One position's label: its emote's name when it can play, otherwise why it cannot.
    static Component label(final int slot) {
        final List<String> names = BedrockEmotePlayback.wheelNames();
        // Positions beyond the loaded names count as empty.
        final String name = slot < names.size() ? names.get(slot) : "";
        if (name.isEmpty()) return Component.translatable("bedrock_emote_wheel.viafabricplus.empty");
        // Checked in this order: ready, then unavailable, and anything else is still downloading.
        if (BedrockEmotePlayback.ready(slot)) return Component.literal(name);
        if (BedrockEmotePlayback.unavailable(slot)) return Component.translatable("bedrock_emote_wheel.viafabricplus.unavailable", name);
        return Component.translatable("bedrock_emote_wheel.viafabricplus.downloading", name);
    }
}
