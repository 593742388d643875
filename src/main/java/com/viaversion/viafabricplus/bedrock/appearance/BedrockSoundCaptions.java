/*
 * Shows on-screen captions for Bedrock sounds, fed by server playback messages or by level sounds
 * resolved through the local resource library. Both accept overloads reduce a sound to a name,
 * volume, position and a lookup that resolves caption text for a locale. submit filters by the
 * caption settings, fixes the direction at once and queues the lookup on a single background
 * thread. A found caption is posted back through the client executor and added to the shared state
 * only if no clear happened since submission. render ages that state and draws the visible
 * captions as a wrapped, clipped column.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.BedrockSettings;
import com.viaversion.viafabricplus.bedrock.settings.CaptionPosition;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.SoundCaptions;
import net.raphimc.viabedrock.api.model.SoundPlaybackMessage;
import net.raphimc.viabedrock.protocol.model.Position3f;

public final class BedrockSoundCaptions {

    private static final SoundCaptions STATE = new SoundCaptions();
    /**
     * Bumped by clear; lookups queued before it carry the older value and their result is dropped.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * One worker with a 256-slot queue; when it is full, DiscardPolicy silently drops new lookups,
     * so a burst of sounds loses captions instead of blocking the caller.
     */
    private static final ThreadPoolExecutor LOOKUP = new ThreadPoolExecutor(
        1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(256),
        Thread.ofPlatform().daemon().name("Bedrock caption lookup").factory(),
        new ThreadPoolExecutor.DiscardPolicy()
    );

    private BedrockSoundCaptions() {
    }

    static void accept(final SoundPlaybackMessage.Play play, final ListenerTransform listener) {
        // Server positions come in eighths of a block, so 20 becomes 2.5.
        final BlockPosition position = play.sound().positionEighths();
        submit(play.sound().name(), play.sound().volume(), new Position3f(position.x() / 8F, position.y() / 8F, position.z() / 8F),
            listener, locale -> BedrockServerSounds.caption(play, locale));
    }

    static void accept(
        final BedrockResourceLibrary resources, final BedrockResourceLibrary.LevelSound sound,
        final Position3f position, final ListenerTransform listener
    ) {
        // A missing definition or empty subtitle yields no caption; otherwise the subtitle key is
        // translated for the locale.
        submit(sound.name(), sound.volume(), position, listener, locale -> {
            final BedrockSoundEvent event = resources.soundDefinition(sound.name());
            if (event == null || event.subtitle().isEmpty()) {
                return null;
            }
            final String key = event.subtitle();
            return new BedrockServerSounds.Caption(key, resources.translate(key, locale));
        });
    }

    private static void submit(
        final String event, final float volume, final Position3f position,
        final ListenerTransform listener, final CaptionLookup lookup
    ) {
        final Minecraft client = Minecraft.getInstance();
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        // The negated comparison also rejects a NaN volume, which volume <= 0 would let through.
        if (!settings.captions().isActive() || !(volume > 0F) || event.isEmpty()) {
            return;
        }
        final boolean hideAmbient = settings.hideAmbientCaptions().isActive();
        final int duration = settings.captionDuration().value().millis();
        final String locale = client.options.languageCode;
        // Without a player, the direction is measured from the origin.
        final Position3f playerPosition = client.player == null
            ? Position3f.ZERO
            : position(client.player.position());
        // Fixed from the player position and listener orientation at submit time, not when the
        // lookup finishes.
        final SoundCaptions.Direction direction = SoundCaptions.direction(
            position, playerPosition, position(listener.forward()), position(listener.up()), false);
        // Read before queuing, so a clear that runs while the lookup waits or runs makes its
        // result stale.
        final long generation = GENERATION.get();
        LOOKUP.execute(() -> {
            try {
                final BedrockServerSounds.Caption caption = lookup.caption(locale);
                // A null caption means nothing to show; admits then filters by event, key, volume
                // and the ambient setting.
                if (caption == null || !SoundCaptions.admits(event, caption.key(), volume, true, hideAmbient)) {
                    return;
                }
                client.execute(() -> {
                    // A world unload between lookup and delivery also drops the caption.
                    if (GENERATION.get() == generation && client.level != null) {
                        STATE.refresh(caption.text(), direction, false, duration);
                    }
                });
            } catch (final Exception exception) {
                ViaFabricPlusBedrock.impl().logger()
                    .warn("Could not load Bedrock sound caption {}", event, exception);
            }
        });
    }

    private static Position3f position(final Vec3 position) {
        return new Position3f((float) position.x, (float) position.y, (float) position.z);
    }

    public static void clear() {
        // Queued lookups are dropped; one already running is not interrupted, but its result fails
        // the generation check.
        GENERATION.incrementAndGet();
        LOOKUP.getQueue().clear();
        STATE.clear();
    }

    public static void render(final GuiGraphicsExtractor graphics) {
        // Advanced before the early returns, so captions keep ageing while the HUD is hidden or
        // captions are off.
        STATE.advance(System.nanoTime());
        final Minecraft client = Minecraft.getInstance();
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        if (client.level == null || client.gui.hud.isHidden() || !settings.captions().isActive()) {
            return;
        }
        final List<SoundCaptions.Caption> captions = STATE.visible(settings.hideOwnCaptions().isActive());
        if (captions.isEmpty()) {
            return;
        }
        // 30% of the GUI width, with its left edge leaving 50 pixels on the right: a 400-wide GUI
        // gives a 120-wide box starting at x 230.
        final int width = Math.max(1, (int) (graphics.guiWidth() * 0.3F));
        final int right = graphics.guiWidth() - width - 50;
        // Rows past this cap are clipped by the scissor, and the loop stops once the cap is
        // passed.
        final int maximumHeight = (int) (graphics.guiHeight() * 0.3F);
        final Font font = client.font;
        final int lineHeight = font.lineHeight
            + (int) (9 * client.options.chatLineSpacing().get()) + 2;
        final ArrayList<Row> rows = new ArrayList<>();
        int totalHeight = 0;
        for (final SoundCaptions.Caption caption : captions) {
            final List<FormattedCharSequence> lines = font.split(
                Component.literal(caption.text()), Math.max(1, width - 18));
            final int height = Math.max(1, lines.size()) * lineHeight;
            rows.add(new Row(caption, lines, height));
            totalHeight += height;
        }
        final boolean bottomAnchor = settings.captionPosition().value() == CaptionPosition.BOTTOM_RIGHT;
        // Bottom anchoring uses the capped height, so the column grows upward from 50 pixels above
        // the bottom, never beyond the cap.
        final int top = bottomAnchor
            ? graphics.guiHeight() - Math.min(totalHeight, maximumHeight) - 50
            : 50;
        graphics.enableScissor(right, top, right + width, top + maximumHeight);
        int y = top;
        for (final Row row : rows) {
            final float opacity = row.caption().opacity();
            final int alpha = (int) (255F * opacity);
            // Rows faded below alpha 4 are not drawn but still take up their height.
            if (alpha >= 4) {
                // The background is black, with the row alpha scaled by the text background
                // opacity option; the text is white at the row alpha.
                final int background = ((int) (alpha * client.options.textBackgroundOpacity().get())) << 24;
                final int text = (alpha << 24) | 0x00FFFFFF;
                graphics.fill(right, y, right + width, y + row.height(), background);
                for (int index = 0; index < row.lines().size(); index++) {
                    final FormattedCharSequence line = row.lines().get(index);
                    graphics.text(
                        font, line, right + (width - font.width(line)) / 2,
                        y + index * lineHeight + 1, text, true);
                }
                // Own sounds get no arrow, and only LEFT and RIGHT directions draw one.
                if (!row.caption().ownSound()) {
                    final int arrowY = y + (row.height() - font.lineHeight) / 2;
                    if (row.caption().direction() == SoundCaptions.Direction.LEFT) {
                        graphics.text(font, "<", right + 2, arrowY, text, true);
                    } else if (row.caption().direction() == SoundCaptions.Direction.RIGHT) {
                        graphics.text(font, ">", right + width - font.width(">") - 2, arrowY, text, true);
                    }
                }
            }
            y += row.height();
            if (y >= top + maximumHeight) {
                break;
            }
        }
        graphics.disableScissor();
    }

    /**
     * Runs on the lookup thread; returning null means the sound has no caption.
     */
    @FunctionalInterface
    private interface CaptionLookup {
        BedrockServerSounds.Caption caption(String locale) throws IOException;
    }

    /**
     * Wrapped once and measured, so the height sum and the drawing pass agree.
     */
    private record Row(
        SoundCaptions.Caption caption, List<FormattedCharSequence> lines, int height
    ) {
    }
}
