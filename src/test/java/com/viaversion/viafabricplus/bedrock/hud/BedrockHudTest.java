/*
 * Checks that Bedrock HUD state sent by the server changes vanilla HUD drawing, by calling the
 * mixin handlers directly with cancellable callbacks. One test hides HUD elements and checks that
 * they are skipped until disconnect. The other loads locator textures from a server pack, sends
 * one waypoint and renders the locator bar. It then checks the blit count, the dot's position and
 * colour, and how an empty snapshot and a disconnect change hasWaypoints.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockHudVisibility;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockLocatorBar;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.raphimc.viabedrock.api.model.HudVisibilityState;
import net.raphimc.viabedrock.api.model.LocatorBarSnapshot;
import net.raphimc.viabedrock.api.model.LocatorBarWaypoint;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.HudElement;
import net.raphimc.viabedrock.protocol.model.Position3f;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BedrockHudTest {
    /**
     * Reports a partial tick of 1.0 whatever it is asked, so the locator drawing does not depend
     * on real frame timing.
     */
    private static final DeltaTracker FRAME = runsNormally -> 1.0F;

    /**
     * Runs the named handler on a throwaway mixin instance; true means the handler cancelled the
     * vanilla draw of that element.
     */
    private static boolean hudSkips(final String handler) {
        final CallbackInfo ci = new CallbackInfo(handler, true);
        TestClient.callMixin(MixinBedrockHudVisibility.class, handler, new MixinBedrockHudVisibility() { }, ci);
        return ci.isCancelled();
    }

    /**
     * A blank 16x16 ARGB PNG; only the textures' presence matters, not their pixels.
     */
    private static byte[] png() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void serverHiddenHudElementsAreSkipped() {
        final Minecraft client = TestClient.joinBedrock();
        // Only HOTBAR and HUNGER are hidden, so health is still drawn.
        client.receive(new HudVisibilityPayload(new HudVisibilityState(Set.of(HudElement.HOTBAR, HudElement.HUNGER))));
        assertTrue(hudSkips("hideHotbar"));
        assertTrue(hudSkips("hideHunger"));
        assertFalse(hudSkips("hideHealth"));

        // Disconnecting drops the server's hidden set, so the hotbar is drawn again.
        client.disconnect();
        assertFalse(hudSkips("hideHotbar"));
    }

    @Test
    void locatorBarDrawsTheServersWaypoints() throws IOException {
        final Minecraft client = TestClient.joinBedrock();
        final Map<Identifier, byte[]> files = Map.of(
                Identifier.parse("viabedrock:textures/ui/locator_bg.png"), png(),
                Identifier.parse("viabedrock:textures/ui/locator_dot.png"), png());
        // Both locator textures come from a server pack; the tick after the reload lets the client
        // use them.
        client.reloadResourcePacks(List.of(new PackResources(new PackLocationInfo("server", PackSource.SERVER), files)));
        client.tick();

        final Map<UUID, LocatorBarWaypoint> waypoints = new LinkedHashMap<>();
        // One waypoint at (0, 1.62, 30) with a 9x9 icon and the colour 0xFFFF0000, which must come
        // back as the dot's tint.
        waypoints.put(UUID.randomUUID(), new LocatorBarWaypoint(true, "textures/ui/locator_dot", new LocatorBarWaypoint.Size(9.0F, 9.0F),
                0xFFFF0000, false, null, new LocatorBarWaypoint.Location(new Position3f(0.0F, 1.62F, 30.0F))));
        client.receive(new LocatorBarPayload(new LocatorBarSnapshot(waypoints)));
        assertTrue(BedrockLocatorBar.hasWaypoints(false));

        // A 427x240 screen, so the bar's centre is at x 213.5.
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        final MixinBedrockLocatorBar hook = new MixinBedrockLocatorBar() { };
        final CallbackInfo background = new CallbackInfo("extractBackground", true);
        TestClient.callMixin(MixinBedrockLocatorBar.class, "bedrockBackground", hook, graphics, FRAME, background);
        final CallbackInfo icons = new CallbackInfo("extractRenderState", true);
        TestClient.callMixin(MixinBedrockLocatorBar.class, "bedrockIcons", hook, graphics, FRAME, icons);
        // Both handlers cancel the vanilla background and icons because the Bedrock bar draws its
        // own.
        assertTrue(background.isCancelled() && icons.isCancelled());
        // The background is drawn as exactly nine locator_bg blits.
        assertEquals(9, graphics.blits.stream().filter(blit -> blit.texture().getPath().equals("textures/ui/locator_bg.png")).count());
        final GuiGraphicsExtractor.Blit dot = graphics.blits.stream()
                .filter(blit -> blit.texture().getPath().equals("textures/ui/locator_dot.png")).findFirst().orElseThrow();
        // Straight ahead: the icon sits in the middle of the bar
        assertEquals(427 / 2.0F, (dot.x0() + dot.x1()) / 2.0F, 0.5F);
        assertEquals(0xFFFF0000, dot.color());

        // An empty snapshot makes hasWaypoints(true) false, while after a disconnect the same call
        // is true again.
        client.receive(new LocatorBarPayload(new LocatorBarSnapshot(Map.of())));
        assertFalse(BedrockLocatorBar.hasWaypoints(true));
        client.disconnect();
        assertTrue(BedrockLocatorBar.hasWaypoints(true));
    }
}
