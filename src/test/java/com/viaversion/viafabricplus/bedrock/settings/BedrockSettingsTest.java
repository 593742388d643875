/*
 * Tests how Bedrock settings appear in the settings screen and how their rows behave. The mixin's
 * row hook is called directly for one setting and returns a particle-distance row, an action row
 * or no row. The full settings screen is also opened and clicked by row name. Port defaulting for
 * Bedrock addresses is checked without a client.
 */
package com.viaversion.viafabricplus.bedrock.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration.MixinSettingsScreen;
import com.viaversion.viafabricplus.bedrock.screen.settings.ActionListEntry;
import com.viaversion.viafabricplus.bedrock.screen.settings.ParticleViewDistanceEntry;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class BedrockSettingsTest {

    /**
     * The handler is called without a screen instance; a null result means the hook builds no row
     * for that setting.
     */
    private static VFPListEntry row(final Object setting) {
        final CallbackInfoReturnable<VFPListEntry> cir = new CallbackInfoReturnable<>("entry", true);
        TestClient.callMixin(MixinSettingsScreen.class, "bedrockActionEntry", null, setting, cir);
        return cir.getReturnValue();
    }

    @Test
    void bedrockSettingsShowAsAGroupInViaFabricPlusSettings() {
        final Minecraft client = TestClient.start();
        client.gui.setScreen(TestScreens.settingsScreenWithMixin());
        final List<String> rows = TestScreens.rows(client.gui.screen());
        assertTrue(rows.contains("bedrock_settings.viafabricplus.title"));
        // Rows show untranslated keys; a boolean setting's row shows its value after a colon.
        assertTrue(rows.contains("bedrock_settings.viafabricplus.allow_camera_shake: true"));

        // A click at the row's position on the screen turns the setting
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        TestScreens.clickRow(client.gui.screen(), "bedrock_settings.viafabricplus.allow_camera_shake");
        assertFalse(settings.allowCameraShake().isActive());
        // The settings are shared through the impl, so camera shake is set back to true for later
        // tests.
        settings.allowCameraShake().setValue(true);
        // The particle view distance has its own row, which steps the distance
        final int distance = settings.particleViewDistance().value();
        TestScreens.clickRow(client.gui.screen(), "bedrock_settings.viafabricplus.particle_view_distance");
        assertNotEquals(distance, settings.particleViewDistance().value());
        client.gui.setScreen(null);
    }

    @Test
    void settingsHookGivesBedrockSettingsTheirOwnRows() {
        final SettingGroup group = new SettingGroup(Component.literal("test"));
        // Starting two below MAX shows the stepping: one click with argument 1 gives MAX, the next
        // wraps to MIN, and a click with argument 3 goes back from MIN to MAX.
        final ParticleViewDistanceSetting distance = new ParticleViewDistanceSetting(group, Component.literal("distance"), ParticleViewDistanceSetting.MAX - 2);
        final VFPListEntry distanceRow = assertInstanceOf(ParticleViewDistanceEntry.class, row(distance));
        assertTrue(distanceRow.mappedMouseClicked(0, 0, 1));
        assertEquals(ParticleViewDistanceSetting.MAX, distance.value());
        distanceRow.mappedMouseClicked(0, 0, 1);
        assertEquals(ParticleViewDistanceSetting.MIN, distance.value());
        distanceRow.mappedMouseClicked(0, 0, 3);
        assertEquals(ParticleViewDistanceSetting.MAX, distance.value());

        final AtomicInteger runs = new AtomicInteger();
        final VFPListEntry actionRow = assertInstanceOf(ActionListEntry.class, row(new ActionSetting(group, Component.literal("act"), runs::incrementAndGet)));
        // A click with argument 3 is not handled and does not run the action; argument 1 runs it
        // exactly once.
        assertFalse(actionRow.mappedMouseClicked(0, 0, 3));
        assertTrue(actionRow.mappedMouseClicked(0, 0, 1));
        assertEquals(1, runs.get());

        // Captions come from the started client's settings, and the hook returns no row for them.
        TestClient.start();
        assertNull(row(ViaFabricPlusBedrock.impl().settings().captions()));
    }

    @Test
    void bedrockAddressesWithoutAPortGetTheBedrockDefaultPort() {
        final BedrockSettings settings = new BedrockSettings();
        final ProtocolVersion bedrock = BedrockProtocolVersion.BEDROCK_LATEST;
        // A Bedrock address without a port gets 19132, bracketed IPv6 included, while an explicit
        // port is kept.
        assertEquals("127.0.0.1:19132", settings.replaceDefaultPort("127.0.0.1", bedrock));
        assertEquals("127.0.0.1:19133", settings.replaceDefaultPort("127.0.0.1:19133", bedrock));
        assertEquals("[::1]:19132", settings.replaceDefaultPort("[::1]", bedrock));
        assertEquals("[::1]:7", settings.replaceDefaultPort("[::1]:7", bedrock));
        // A version registered as "1.21" is not Bedrock, so the address stays unchanged.
        assertEquals("127.0.0.1", settings.replaceDefaultPort("127.0.0.1", ProtocolVersion.register(767, "1.21")));
    }
}
