/*
 * Groups the Bedrock client options under one titled SettingGroup. Each setting is built with this
 * group as its parent: toggles for camera shake, hands, emote chat and captions, caption duration
 * and position choices, a particle view distance starting at 8 chunks, and a row that opens the
 * dressing room screen. Getters hand the settings out. replaceDefaultPort appends the Bedrock port
 * to addresses that lack one, but only for the latest Bedrock version.
 */
package com.viaversion.viafabricplus.bedrock.settings;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.screen.BedrockDressingRoomScreen;
import com.viaversion.viafabricplus.api.settings.type.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.type.ModeSetting;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

public final class BedrockSettings extends SettingGroup {
    /**
     * The port that replaceDefaultPort appends.
     */
    private static final int DEFAULT_PORT = 19132;

    private final BooleanSetting allowCameraShake = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.allow_camera_shake"), true);
    private final BooleanSetting alwaysUseJavaHand = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.always_use_java_hand"), false);
    private final BooleanSetting muteEmoteChat = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.mute_emote_chat"), false);
    private final BooleanSetting captions = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.captions"), false);
    private final BooleanSetting hideAmbientCaptions = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.hide_ambient_captions"), false);
    private final BooleanSetting hideOwnCaptions = new BooleanSetting(this, Component.translatable("bedrock_settings.viafabricplus.hide_own_captions"), false);
    /**
     * Options are listed here NORMAL first, in an order that differs from the enum's declaration
     * order.
     */
    private final ModeSetting<CaptionDuration> captionDuration = new ModeSetting<>(this, Component.translatable("bedrock_settings.viafabricplus.caption_duration"),
            List.of(CaptionDuration.NORMAL, CaptionDuration.LONG, CaptionDuration.SHORT));
    private final ModeSetting<CaptionPosition> captionPosition = new ModeSetting<>(this, Component.translatable("bedrock_settings.viafabricplus.caption_position"),
            List.of(CaptionPosition.BOTTOM_RIGHT, CaptionPosition.TOP_RIGHT));
    private final ParticleViewDistanceSetting particleViewDistance = new ParticleViewDistanceSetting(this,
            Component.translatable("bedrock_settings.viafabricplus.particle_view_distance"), 8);
    /**
     * The current screen is read each time the row runs, not when the group is built.
     */
    private final ActionSetting dressingRoom = new ActionSetting(this, Component.translatable("bedrock_settings.viafabricplus.dressing_room"),
            () -> new BedrockDressingRoomScreen().open(Minecraft.getInstance().gui.screen()));

    public BedrockSettings() {
        super(Component.translatable("bedrock_settings.viafabricplus.title"));
    }

    public BooleanSetting allowCameraShake() {
        return allowCameraShake;
    }

    public BooleanSetting alwaysUseJavaHand() {
        return alwaysUseJavaHand;
    }

    public BooleanSetting muteEmoteChat() {
        return muteEmoteChat;
    }

    public BooleanSetting captions() {
        return captions;
    }

    public BooleanSetting hideAmbientCaptions() {
        return hideAmbientCaptions;
    }

    public BooleanSetting hideOwnCaptions() {
        return hideOwnCaptions;
    }

    public ModeSetting<CaptionDuration> captionDuration() {
        return captionDuration;
    }

    public ModeSetting<CaptionPosition> captionPosition() {
        return captionPosition;
    }

    public ParticleViewDistanceSetting particleViewDistance() {
        return particleViewDistance;
    }

    /// Gives a Bedrock address without a port the Bedrock default port instead of Java's.
    public String replaceDefaultPort(final String address, final ProtocolVersion version) {
        // Only an exact match with BEDROCK_LATEST is rewritten; every other version, including
        // older Bedrock ones, gets the address back as given.
        if (!BedrockProtocolVersion.BEDROCK_LATEST.equals(version)) {
            return address;
        }
        // Colons inside a bracketed IPv6 literal do not count. Only a colon after the last ']'
        // marks a port, so a bracketed literal alone gets the port and one followed by ":port"
        // keeps its own.
        final int bracket = address.lastIndexOf(']');
        final boolean hasPort = bracket >= 0 ? address.indexOf(':', bracket) >= 0 : address.indexOf(':') >= 0;
        return hasPort ? address : address + ":" + DEFAULT_PORT;
    }
}
