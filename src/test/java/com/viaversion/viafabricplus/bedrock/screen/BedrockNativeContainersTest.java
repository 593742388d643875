/*
 * Checks how the client shows server container programs over an open chest menu. Each test opens a
 * 9x3 generic menu with a plain Java screen and feeds container payloads to the joined test
 * client. It then checks which screen is current, what was drawn, and which vanilla click packets
 * or native actions were sent. The programs built by chest() put their cells where the Java chest
 * screen has its slots, so one point addresses the same slot in either screen. Programs with
 * native actions arrive as NativeContainerCurrentPayload and wait for a NativeContainerStatus
 * keyed by container id and sequence; a refusal, or no answer in time, brings the Java screen
 * back.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.MixinClasses;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinNativeGuiItemOpacity;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeContainerActionPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeContainerCurrentPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeContainerPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeContainerStatusPayload;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.raphimc.viabedrock.api.model.NativeContainerAction;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;
import net.raphimc.viabedrock.api.model.NativeContainerStatus;
import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;
import org.joml.Vector2f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// Server container programs shown as native Bedrock screens over the open chest menu.
class BedrockNativeContainersTest {
    /// A cell maps a left press to Bedrock's auto-place.
    private static final String AUTO_PLACE =
            "{\"from_button_id\": \"button.menu_select\", \"to_button_id\": \"button.container_auto_place_one\", \"mapping_type\": \"pressed\"}";
    /**
     * A new client for each test, since JUnit makes a new instance for every test method.
     */
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void tearDown() {
        // Disconnects, then clears any screen left open.
        client.disconnect();
        client.gui.setScreen(null);
    }

    /// A Java container screen, as the host opens one for a menu.
    private static final class MenuScreen extends AbstractContainerScreen<AbstractContainerMenu> {
        MenuScreen(final AbstractContainerMenu menu, final Inventory inventory, final Component title) {
            super(menu, inventory, title);
        }
    }

    /// Graphics as MixinNativeGuiItemOpacity makes them (MixinClasses applies its class file): they carry the opacity of
    /// the items drawn.
    static GuiGraphicsExtractor itemOpacityGraphics() {
        // Graphics sized 854 by 480 with that mixin applied and nothing else.
        return MixinClasses.create(GuiGraphicsExtractor.class, List.of(MixinNativeGuiItemOpacity.class), List.of(), 854, 480);
    }

    /// Opens the menu the server asked for with its Java screen.
    static AbstractContainerScreen<?> open(final Minecraft client, final MenuType<?> type, final int id, final String title) {
        // MenuScreens.create sets up the player's container menu for the id; the test then shows
        // its own MenuScreen over that menu, so the returned screen can be compared by identity.
        MenuScreens.create(type, client, id, Component.literal(title));
        final AbstractContainerScreen<?> screen = new MenuScreen(client.player.containerMenu, client.player.getInventory(),
                Component.literal(title));
        client.setScreen(screen);
        return screen;
    }

    /// A grid of 18-unit cells over a collection, from the top left corner like the Java screen's slots.
    static String grid(final String collection, final int y, final int rows) {
        // Each row is 18 high over 9 columns, e.g. 3 rows at y 18 give size [162, 54] and
        // grid_dimensions [9, 3].
        return """
                {"type": "grid", "anchor_from": "top_left", "anchor_to": "top_left", "offset": [8, %d], "size": [162, %d],
                 "grid_dimensions": [9, %d], "grid_item_template": "cell", "collection_name": "%s"}"""
                .formatted(y, rows * 18, rows, collection);
    }

    /// A chest program with its keys, cells at the Java chest screen's slot places mapping `actions`, and extra nodes.
    private static String chest(final String keys, final String actions, final String extra) {
        // Chest cells start at y 18, the inventory at 85 and the hotbar at 143, all at x 8, the
        // places the Java chest screen gives its slots.
        return """
                {%s "condition_title": "Chest", "kind": "chest_3_rows",
                 "templates": {"cell": {"type": "button", "size": [18, 18], "inventory_actions": [%s],
                   "children": [{"type": "custom", "renderer": "inventory_item_renderer", "size": [16, 16]}]}},
                 "scene": {"format": 1, "root": {"type": "screen", "children": [%s, %s, %s%s]}}}
                """.formatted(keys, actions, grid("container_items", 18, 3), grid("inventory_items", 85, 3),
                grid("hotbar_items", 143, 1), extra);
    }

    private static NativeContainerMessage message(final long sequence, final String program) {
        // Container id 5 matches the menu id open() is given; the sequence tells programs apart in
        // status replies and actions.
        return new NativeContainerMessage(5, sequence, ContainerUi.Kind.CHEST_3_ROWS, "Chest", program, List.of());
    }

    /// A program whose every cell hands its slot to the server.
    private static NativeContainerCurrentPayload subset(final long sequence) {
        // native_actions with the auto-place mapping makes this a program that has to be accepted
        // before its clicks act.
        return new NativeContainerCurrentPayload(message(sequence, chest("\"native_actions\": true,", AUTO_PLACE, "")));
    }

    private List<NativeContainerAction.Mode> actions() {
        // Keeps only the modes of the native actions sent, in order.
        return client.sent().stream().filter(NativeContainerActionPayload.class::isInstance)
                .map(payload -> ((NativeContainerActionPayload) payload).action().mode()).toList();
    }

    private static MouseButtonEvent left(final double x, final double y) {
        return new MouseButtonEvent(x, y, 1);
    }

    @Test
    void chestProgramShowsTheNativeScreenAndClickedSlotsGoToTheServer() {
        open(client, MenuType.GENERIC_9x3, 5, "Chest");
        final AbstractContainerMenu menu = client.player.containerMenu;
        // Slot 4 is the fifth chest slot, in the top row.
        menu.slots.get(4).set(new ItemStack(Items.STONE, 3));
        assertTrue(client.receive(new NativeContainerPayload(message(1, chest("", "", "")))));

        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        assertSame(menu, screen.getMenu());
        final GuiGraphicsExtractor graphics = itemOpacityGraphics();
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 1.0F);
        assertSame(screen, client.gui.screen());
        final var item = graphics.guiRenderState().items().getFirst();
        assertEquals(Items.STONE, item.stack().getItem());
        // Slot 4's cell starts at x 8 + 4 × 18 = 80, y 18, and the item sits 1 inside it, at (81,
        // 19).
        assertEquals(new Vector2f(81, 19), item.pose().transformPosition(item.x(), item.y(), new Vector2f()));

        // The fifth cell is the chest's slot 4 (MixinNativeContainerSlots finds it there; the cells lie where the Java
        // screen has its slots, so the host finds the same slot without the mixin)
        assertSame(menu.slots.get(4), screen.nativeHoveredSlot(89, 27));
        assertTrue(screen.mouseClicked(left(89, 27), false));
        // A vanilla pickup click for container 5, state 0, slot 4, button 0, and no other click.
        assertEquals(List.of(new ServerboundContainerClickPacket(5, 0, 4, 0, ContainerInput.PICKUP)),
                client.sentPackets().stream().filter(ServerboundContainerClickPacket.class::isInstance).toList());
    }

    @Test
    void subsetProgramHandsAuthoredSlotsToTheServer() {
        open(client, MenuType.GENERIC_9x3, 5, "Chest");
        assertTrue(client.receive(subset(1)));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        // Until the server accepts, clicks do nothing
        assertTrue(screen.mouseClicked(left(89, 27), false));
        // Only the ACTIVATE sent on opening, nothing for the click.
        assertEquals(List.of(NativeContainerAction.Mode.ACTIVATE), actions());

        // Accepts container 5 at sequence 1, the program shown.
        assertTrue(client.receive(new NativeContainerStatusPayload(new NativeContainerStatus(5, 1, true))));
        assertTrue(screen.mouseClicked(left(89, 27), false));
        final NativeContainerAction place = ((NativeContainerActionPayload) client.sent().getLast()).action();
        // Container 5, sequence 1, auto-place-one on slot 4, the cell clicked.
        assertEquals(new NativeContainerAction(5, 1, 0, NativeContainerAction.Mode.AUTO_PLACE_ONE, 4), place);
        // Accepted native clicks send no vanilla click packet.
        assertTrue(client.sentPackets().stream().noneMatch(ServerboundContainerClickPacket.class::isInstance));
    }

    @Test
    void programsThatCannotBeShownKeepTheVanillaScreen() {
        final AbstractContainerScreen<?> ordinary = open(client, MenuType.GENERIC_9x3, 5, "Chest");
        // Native actions belong on the second channel
        client.receive(new NativeContainerPayload(message(1, chest("\"native_actions\": true,", AUTO_PLACE, ""))));
        assertSame(ordinary, client.gui.screen());
        // The hotbar has no cells: its slots could not be used
        client.receive(new NativeContainerPayload(message(2, chest("", "", "").replace(", " + grid("hotbar_items", 143, 1), ""))));
        assertSame(ordinary, client.gui.screen());
        // An image whose texture no pack has fails at the first frame
        client.receive(new NativeContainerPayload(message(3, chest("", "", BedrockNativeFormsTest.MISSING_IMAGE))));
        final BedrockNativeContainerScreen screen = assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        // Rendering the first frame hits the missing texture and falls back.
        screen.extractRenderStateWithTooltipAndSubtitles(itemOpacityGraphics(), 0, 0, 1.0F);
        assertSame(ordinary, client.gui.screen());
        // The fallback keeps the same menu open.
        assertSame(ordinary.getMenu(), client.player.containerMenu);
    }

    @Test
    void subsetScreenFallsBackWhenTheServerRefusesOrDoesNotAnswer() {
        final AbstractContainerScreen<?> ordinary = open(client, MenuType.GENERIC_9x3, 5, "Chest");
        client.receive(subset(1));
        // A refusal of sequence 1 brings back the Java screen at once.
        client.receive(new NativeContainerStatusPayload(new NativeContainerStatus(5, 1, false)));
        assertSame(ordinary, client.gui.screen());

        client.receive(subset(2));
        // With no answer the native screen survives 99 ticks and falls back on the 100th.
        for (int tick = 0; tick < 99; tick++) {
            client.tick();
        }
        assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        client.tick();
        assertSame(ordinary, client.gui.screen());
        // Each of the two programs was activated once and deactivated once when it fell back.
        assertEquals(List.of(NativeContainerAction.Mode.ACTIVATE, NativeContainerAction.Mode.DEACTIVATE,
                NativeContainerAction.Mode.ACTIVATE, NativeContainerAction.Mode.DEACTIVATE), actions());
    }

    @Test
    void refusedLaterProgramBringsBackTheVanillaScreen() {
        final AbstractContainerScreen<?> ordinary = open(client, MenuType.GENERIC_9x3, 5, "Chest");
        client.receive(subset(3));
        client.receive(new NativeContainerStatusPayload(new NativeContainerStatus(5, 3, true)));
        // Accepted sequence 3 stays shown.
        assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        // A later program replaces the shown native screen; the server refuses it
        client.receive(subset(4));
        client.receive(new NativeContainerStatusPayload(new NativeContainerStatus(5, 4, false)));
        assertSame(ordinary, client.gui.screen());
        // Slot 4 of the Java screen, centred at its 176 by 166 image size
        assertTrue(ordinary.mouseClicked(left((ordinary.width - 176) / 2 + 89, (ordinary.height - 166) / 2 + 27), false));
        assertEquals(List.of(new ServerboundContainerClickPacket(5, 0, 4, 0, ContainerInput.PICKUP)),
                client.sentPackets().stream().filter(ServerboundContainerClickPacket.class::isInstance).toList());
    }
}
