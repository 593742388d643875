/*
 * Checks the Bedrock buttons that a mixin appends to ViaFabricPlus's menu footer after the buttons
 * already there. Signed in, four Bedrock buttons follow the existing ones, enabled and without
 * tooltips, and three of them are pressed to check the screen each opens. Signed out, the first
 * two are disabled with a warning; while connected to Bedrock, only the second stays enabled. A
 * screen that is not the main menu gets its footer array back unchanged. Each test ends by
 * disconnecting, clearing the screen, signing out and resetting the web services, so no state
 * leaks into the next test.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.screen.BedrockFriendsScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockRealmsScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServersScreen;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.web.LocalWebServices;

/// The Realms, Friends, LAN and Servers buttons in ViaFabricPlus's menu (pressing LAN runs in BedrockLanTest, as its
/// discovery may only run in a loopback-only network).
class MixinVFPScreenTest {

    /**
     * Client, screen, sign-in and web answers are shared across tests, so all of them are reset
     * here.
     */
    @AfterEach
    void tearDown() throws Exception {
        final Minecraft client = Minecraft.getInstance();
        client.disconnect();
        client.gui.setScreen(null);
        TestScreens.signIn(null);
        LocalWebServices.start().reset();
    }

    private static String[] labels(final Button[] buttons) {
        return Arrays.stream(buttons).map(button -> button.getMessage().getString()).toArray(String[]::new);
    }

    @Test
    void menuButtonsOpenTheirScreens() throws Exception {
        LocalWebServices.start();
        final Minecraft client = TestClient.start();
        TestScreens.signIn("Alex");
        final VFPScreen menu = TestScreens.mainScreenWithMixin();
        client.gui.setScreen(menu);
        final Button settings = Button.builder(Component.literal("Settings"), button -> { }).build();
        // The existing Settings button stays first, and the four Bedrock buttons come after it in
        // order.
        final Button[] footer = TestScreens.addFooterThroughMixin(menu, settings);
        assertSame(settings, footer[0]);
        assertEquals(Arrays.asList("Settings", "screen.viafabricplus.bedrock_realms", "screen.viafabricplus.bedrock_friends",
                "bedrock_lan.viafabricplus.button", "bedrock_servers.viafabricplus.button"), Arrays.asList(labels(footer)));
        assertTrue(Arrays.stream(footer).allMatch(button -> button.active && button.getTooltip() == null));

        TestScreens.clickButton(menu, "screen.viafabricplus.bedrock_realms");
        assertInstanceOf(BedrockRealmsScreen.class, client.gui.screen());
        // This key press on the Realms screen leads back to the same menu instance.
        TestScreens.key(client.gui.screen(), 41);
        assertSame(menu, client.gui.screen());
        // Back on the menu, its init lays the footer out again through the mixin
        TestScreens.addFooterThroughMixin(menu, settings);
        TestScreens.clickButton(menu, "screen.viafabricplus.bedrock_friends");
        assertInstanceOf(BedrockFriendsScreen.class, client.gui.screen());
        TestScreens.key(client.gui.screen(), 41);
        TestScreens.addFooterThroughMixin(menu, settings);
        TestScreens.clickButton(menu, "bedrock_servers.viafabricplus.button");
        assertInstanceOf(BedrockServersScreen.class, client.gui.screen());
    }

    @Test
    void withoutAnAccountRealmsAndFriendsWarnAndWhileConnectedOnlyFriendsStays() {
        TestClient.start();
        // No extra buttons are passed here, so indexes 0 to 3 are Realms, Friends, LAN and
        // Servers.
        final Button[] signedOut = TestScreens.addFooterThroughMixin(TestScreens.mainScreenWithMixin());
        for (final Button button : Arrays.copyOf(signedOut, 2)) {
            assertFalse(button.active);
            assertEquals("bedrock_realms.viafabricplus.warning", button.getTooltip().message().getString());
        }
        assertTrue(signedOut[2].active && signedOut[3].active);
        assertNull(signedOut[2].getTooltip());

        // Joined to Bedrock and signed in, only Friends (index 1) stays enabled.
        TestClient.joinBedrock();
        TestScreens.signIn("Alex");
        final Button[] connected = TestScreens.addFooterThroughMixin(TestScreens.mainScreenWithMixin());
        assertEquals(Arrays.asList(false, true, false, false), Arrays.stream(connected).map(button -> button.active).toList());
    }

    @Test
    void otherViaFabricPlusScreensKeepTheirFooter() {
        TestClient.start();
        final Button settings = Button.builder(Component.literal("Settings"), button -> { }).build();
        final Button[] buttons = {settings};
        // On a screen other than the main menu, the handler returns the very same array, not a
        // copy.
        assertSame(buttons, TestClient.callMixin(MixinVFPScreen.class, "addBedrockWorldButtons", new MixinVFPScreen() { }, (Object) buttons));
    }
}
