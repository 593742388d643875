/*
 * Drives the cartography mixin directly to check that a cartography table opened by the server
 * shows the Bedrock screen, fed with the server's cartography state. The state payload has to
 * arrive before the menu opens, because the screen takes the state held for its container id. A
 * later payload for the same id updates the open screen instead of being held.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory.MixinBedrockCartographyScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.inventory.MenuType;
import net.raphimc.viabedrock.api.model.CartographyState;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BedrockCartographyTest {

    /// What MixinBedrockCartographyScreen does when the server opens a menu of this type.
    private static CallbackInfo open(final MenuType<?> type, final Minecraft client, final int id) {
        // Cancellable, so the test can see whether the handler replaced the vanilla screen
        // creation.
        final CallbackInfo ci = new CallbackInfo("create", true);
        // The target is null because the handler is static. The container id passed here links the
        // menu to the state received under the same id.
        TestClient.callMixin(MixinBedrockCartographyScreen.class, "openCartography", null, type, client, id,
                Component.literal("Cartography Table"), ci);
        return ci;
    }

    @Test
    void serverOpenedTableShowsTheBedrockScreenWithTheServersState() {
        final Minecraft client = TestClient.joinBedrock();
        final CartographyState state = new CartographyState(7, "cartography_table_zoom", "Base", 0);
        assertTrue(client.receive(new CartographyPayload(state)));

        // Id 7 matches the id of the state received above, so the new screen picks up that state.
        final CallbackInfo ci = open(MenuType.CARTOGRAPHY_TABLE, client, 7);
        assertTrue(ci.isCancelled());
        final BedrockCartographyScreen screen = assertInstanceOf(BedrockCartographyScreen.class, client.gui.screen());
        assertEquals(7, screen.getMenu().containerId);
        assertEquals(screen.getMenu(), client.player.containerMenu);
        assertEquals(state, screen.state());

        // A later state for the open table goes to the screen
        final CartographyState renamed = new CartographyState(7, "cartography_table_copy", "Outpost", 0);
        assertTrue(client.receive(new CartographyPayload(renamed)));
        assertEquals(renamed, screen.state());
        // Once the screen owns the state, nothing is left held for id 7.
        assertNull(BedrockCartographyContext.take(7));
        client.disconnect();
    }
}
