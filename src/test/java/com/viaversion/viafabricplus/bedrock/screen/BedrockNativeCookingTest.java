/*
 * Tests that a server furnace first shows the vanilla container screen and, after a cooking
 * program arrives and the client ticks, switches to a native Bedrock screen over the same menu.
 * Each test builds the server's update with furnace(...), passes it to client.receive, clicks at
 * fixed points of the PROGRAM layout, and checks the payloads the client sent. The tests cover
 * recipe presses, the tab toggle's furnace options, and programs the screen refuses or cannot
 * draw.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.screen.container.BedrockNativeContainerScreen;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeCookingActionPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeCookingPayload;
import com.viaversion.viafabricplus.bedrock.screen.container.NativeFurnaceOptionsPayload;
import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// Server furnace programs shown as native Bedrock screens with their recipe book.
class BedrockNativeCookingTest {
    /// A furnace with a recipe button showing its item (recipe 10, at 200..220 x 20..40) and the block and food tab toggles (tabs 1
    /// and 2, at 200..220 and 220..240 x 0..20) over cells for every slot.
    private static final String PROGRAM = """
            {"family": "furnace",
             "templates": {"cell": {"type": "button", "size": [18, 18], "inventory_actions": []},
               "recipe": {"type": "button", "size": [20, 20], "recipe_actions": [%1$s], "button_mappings": [%1$s],
                 "children": [{"type": "custom", "renderer": "inventory_item_renderer", "size": [16, 16]}]}},
             "scene": {"format": 1, "root": {"type": "screen", "children": [
               {"type": "button", "collection": "furnace_ingredient_items", "collection_index": 0, "inventory_actions": [],
                "anchor_from": "top_left", "anchor_to": "top_left", "offset": [55, 16], "size": [18, 18]},
               {"type": "button", "collection": "furnace_fuel_items", "collection_index": 0, "inventory_actions": [],
                "anchor_from": "top_left", "anchor_to": "top_left", "offset": [55, 52], "size": [18, 18]},
               {"type": "button", "collection": "furnace_output_items", "collection_index": 0, "inventory_actions": [],
                "anchor_from": "top_left", "anchor_to": "top_left", "offset": [115, 34], "size": [18, 18]},
               %2$s, %3$s,
               {"type": "grid", "anchor_from": "top_left", "anchor_to": "top_left", "offset": [200, 20], "size": [20, 20],
                "grid_dimensions": [1, 1], "grid_item_template": "recipe", "collection_name": "recipe_book"},
               %4$s, %5$s]}}}
            """.formatted(
            "{\"from_button_id\": \"button.menu_select\", \"to_button_id\": \"button.craft_once\", \"mapping_type\": \"pressed\"}",
            BedrockNativeContainersTest.grid("inventory_items", 84, 3), BedrockNativeContainersTest.grid("hotbar_items", 142, 1),
            tab(1, 200), tab(2, 220));
    /**
     * The stone recipe's id. It appears in the book's recipe list, as the key of the item map the
     * recipe button's renderer draws from, and in every expected recipe action string, so all of
     * these change together.
     */
    private static final int RECIPE = 10;
    /**
     * JUnit creates a new instance for each test method, so each test joins through
     * TestClient.joinBedrock() before it runs.
     */
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void tearDown() {
        // Disconnecting and then clearing the screen stops a native or vanilla screen left by one
        // test from affecting the next.
        client.disconnect();
        client.gui.setScreen(null);
    }

    /**
     * Builds one radio toggle of the navigation_tab group at x..x+20 by 0..20, with
     * toggle_group_forced_index set to the tab. For example, tab(2, 220) covers 220..240 by 0..20,
     * which holds the point (230, 10) clicked to pick the food tab.
     */
    private static String tab(final int index, final int x) {
        return """
                {"type": "toggle", "toggle_name": "navigation_tab", "toggle_group_forced_index": %d, "radio_toggle_group": true,
                 "anchor_from": "top_left", "anchor_to": "top_left", "offset": [%d, 0], "size": [20, 20],
                 "button_mappings": [{"from_button_id": "button.menu_select", "to_button_id": "button.menu_select", "mapping_type": "pressed"}]}"""
                .formatted(index, x);
    }

    /**
     * Uses sequence 1 and the standard PROGRAM. openFurnace calls furnace(1, 1), so the first book
     * is update 1 on tab 1.
     */
    private static NativeCookingPayload furnace(final long update, final int tab) {
        return furnace(1, update, tab, PROGRAM);
    }

    /// The server's furnace update: the recipe book in its layout, on the tab, with the one stone recipe.
    private static NativeCookingPayload furnace(final long sequence, final long update, final int tab, final String program) {
        // One recipe with id RECIPE, named Stone and evaluated CRAFTABLE. Both the book's recipe
        // list and its id list hold only this recipe, so the grid's single cell shows it.
        final CookingUi.Recipe stone = new CookingUi.Recipe(RECIPE, 100, 0, true, "Stone", CookingUi.Evaluation.CRAFTABLE, Map.of());
        final CookingUi.Book book = new CookingUi.Book(2, false, tab, false, 1, 0, 1, "Blocks", "",
                new CookingUi.Selection("", -1), List.of(stone), List.of(RECIPE));
        // The menu view uses container id 7, the same id openFurnace gives the vanilla furnace
        // menu, so the program attaches to that open menu. The tab argument goes only into the
        // book.
        final CookingUi.MenuView view = new CookingUi.MenuView(7, CookingUi.Family.FURNACE, "Furnace", List.of(), Map.of(),
                new CookingUi.Progress(0, 0, 0, 0), book);
        // The map gives recipe 10 one stone. This is the only item the render test expects to see
        // drawn.
        return new NativeCookingPayload(new NativeCookingMessage(7, sequence, update, 0, 0, 0, program, view,
                Map.of(RECIPE, new Item(BuiltInRegistries.ITEM.getId(Items.STONE), 1))));
    }

    private static MouseButtonEvent left(final double x, final double y) {
        return new MouseButtonEvent(x, y, 1);
    }

    /**
     * Keeps the sent payloads of the given type, in the order the client sent them.
     */
    private List<CustomPacketPayload> sent(final Class<? extends CustomPacketPayload> type) {
        return client.sent().stream().filter(type::isInstance).toList();
    }

    /// The recipe presses and releases sent: phase per update of the frame they were made from.
    private List<String> recipeInputs() {
        // Formats each cooking action, for example "10 PRIMARY phase 0 of update 1" for a press
        // made on the frame built from update 1.
        return sent(NativeCookingActionPayload.class).stream().map(payload -> ((NativeCookingActionPayload) payload).action())
                .map(action -> action.recipeId() + " " + action.mode() + " phase " + action.eventPhase() + " of update "
                        + action.updateSequence()).toList();
    }

    /**
     * The program is received while the vanilla furnace is open, and the screen stays the same
     * until the next tick. Only client.tick() swaps in the native screen that this method returns.
     */
    private BedrockNativeContainerScreen openFurnace() {
        final AbstractContainerScreen<?> ordinary = BedrockNativeContainersTest.open(client, MenuType.FURNACE, 7, "Furnace");
        assertTrue(client.receive(furnace(1, 1)));
        assertSame(ordinary, client.gui.screen());
        client.tick();
        return assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
    }

    @Test
    void cookingProgramShowsTheRecipeBookAndRecipeButtonsGoToTheServer() {
        final BedrockNativeContainerScreen screen = openFurnace();
        // The native screen reuses the player's open furnace menu and does not make a new one.
        assertSame(client.player.containerMenu, screen.getMenu());
        final GuiGraphicsExtractor graphics = BedrockNativeContainersTest.itemOpacityGraphics();
        screen.extractRenderStateWithTooltipAndSubtitles(graphics, 0, 0, 1.0F);
        // The slot cells are empty, so the single stone drawn comes from the recipe button's
        // inventory_item_renderer.
        assertEquals(List.of(Items.STONE), graphics.guiRenderState().items().stream().map(item -> item.stack().getItem()).toList());

        // (210, 30) lies inside the recipe grid's only cell, 200..220 by 20..40.
        assertTrue(screen.mouseClicked(left(210, 30), false));
        assertTrue(screen.mouseReleased(left(210, 30)));
        // Pressing and releasing send two actions, phase 0 and phase 2, and both carry update 1.
        assertEquals(List.of(RECIPE + " PRIMARY phase 0 of update 1", RECIPE + " PRIMARY phase 2 of update 1"), recipeInputs());
        final NativeCookingAction press = ((NativeCookingActionPayload) sent(NativeCookingActionPayload.class).getFirst()).action();
        // The whole press record is compared, with container 7, recipe 10 and PRIMARY mode, so any
        // change in how the action is built fails here.
        assertEquals(new NativeCookingAction(7, 1, 1, 0, 0, 0, RECIPE, NativeCookingAction.Mode.PRIMARY, 1, 0, 1), press);
    }

    @Test
    void tabToggleSendsTheFurnaceOptionsAndWaitsForTheServersBook() {
        final Screen screen = openFurnace();
        // (230, 10) hits the second toggle, tab 2.
        assertTrue(screen.mouseClicked(left(230, 10), false));
        screen.mouseReleased(left(230, 10));
        // The toggle sends exactly one options payload.
        assertEquals(List.of(new NativeFurnaceOptionsPayload(new FurnaceOptions(1, 2, false, 2))),
                sent(NativeFurnaceOptionsPayload.class));

        // Until the server shows the food tab the recipe book takes no input
        screen.mouseClicked(left(210, 30), false);
        screen.mouseReleased(left(210, 30));
        // Neither the press nor the release produced a recipe action.
        assertEquals(List.of(), recipeInputs());
        // Update 2 on tab 2. After the tick, the book takes clicks again, and its actions carry
        // update 2.
        client.receive(furnace(2, 2));
        client.tick();
        screen.mouseClicked(left(210, 30), false);
        screen.mouseReleased(left(210, 30));
        assertEquals(List.of(RECIPE + " PRIMARY phase 0 of update 2", RECIPE + " PRIMARY phase 2 of update 2"), recipeInputs());
    }

    @Test
    void cookingProgramsThatCannotBeShownKeepTheVanillaFurnace() {
        final AbstractContainerScreen<?> ordinary = BedrockNativeContainersTest.open(client, MenuType.FURNACE, 7, "Furnace");
        // A text box the cooking screen has no use for
        client.receive(furnace(1, 1, 1, PROGRAM.replace("]}}}", ", {\"type\": \"edit_box\", \"size\": [50, 10]}]}}}")));
        // The program holds an edit_box that the cooking screen refuses, so after the tick the
        // vanilla furnace is still shown.
        client.tick();
        assertSame(ordinary, client.gui.screen());

        // An image whose texture no pack has fails at the first frame: the held recipe is released
        client.receive(furnace(2, 1, 1, PROGRAM.replace("]}}}", BedrockNativeFormsTest.MISSING_IMAGE + "]}}}")));
        // Sequence 2 still carries update 1, so the expected actions below name update 1.
        client.tick();
        final Screen screen = assertInstanceOf(BedrockNativeContainerScreen.class, client.gui.screen());
        // This press is held when the first frame is drawn.
        screen.mouseClicked(left(210, 30), false);
        // Drawing the frame fails on the image, and the screen returns to the vanilla furnace.
        screen.extractRenderStateWithTooltipAndSubtitles(BedrockNativeContainersTest.itemOpacityGraphics(), 0, 0, 1.0F);
        assertSame(ordinary, client.gui.screen());
        // The phase 2 release comes from the failure, not from a mouse release, because the test
        // never releases the button.
        assertEquals(List.of(RECIPE + " PRIMARY phase 0 of update 1", RECIPE + " PRIMARY phase 2 of update 1"), recipeInputs());
    }
}
