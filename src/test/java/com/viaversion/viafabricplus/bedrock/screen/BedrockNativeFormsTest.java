/*
 * Tests that server forms open a NativeUiSceneScreen and that answers leave as
 * ServerboundCustomClickActionPacket, with the id viabedrock:form/<form id> and an NBT payload.
 * Simple forms answer with button_id, escape answers with exit, and a scene that fails falls back:
 * simple forms open their fallback buttons, and custom forms send fallback:true. The static
 * helpers MISSING_IMAGE, control, press, clicks, nbt and exit are shared with the cooking and NPC
 * tests.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.screen.form.NativeCustomFormPayload;
import com.viaversion.viafabricplus.bedrock.screen.form.NativeFormPayload;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.raphimc.viabedrock.api.model.NativeFormMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// Server forms shown as native Bedrock screens: simple forms answer with the button, custom forms with their values.
class BedrockNativeFormsTest {
    /// An image whose texture no pack has: the scene lays out but cannot be drawn.
    static final String MISSING_IMAGE = ", {\"type\": \"image\", \"texture\": \"viabedrock:textures/ui/missing\", \"size\": [10, 10]}";
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void tearDown() {
        client.disconnect();
        client.gui.setScreen(null);
    }

    /// A simple form: Buy and Sell buttons answering fallback buttons 0 and 1, then the extra nodes.
    private static String simpleForm(final int sellAction, final String extra) {
        // sellAction is the response index of Sell. A value of 2 points past the fallback's two
        // buttons, which makes the scene invalid. extra goes after Sell inside the children array,
        // so it has to start with a comma.
        return """
                {"format": 1, "fallback": {"title": "Shop", "content": "Pick one", "buttons": [{"text": "Buy"}, {"text": "Sell"}]},
                 "root": {"type": "screen", "children": [
                   {"type": "button", "text": "Buy", "action": 0, "size": [100, 20], "offset": [0, -15]},
                   {"type": "button", "text": "Sell", "action": %d, "size": [100, 20], "offset": [0, 15]}%s]}}
                """.formatted(sellAction, extra);
    }

    /// A custom form of a label, a toggle, a 0..10 slider in steps of 0.5 and a text input, with a Send button.
    private static String customForm(final String extra) {
        // Each scene control is bound to an input through "input": {"index": n}, and that index
        // becomes the NBT key of its value in the answer ("1", "2", "3"). extra goes after the
        // Send button.
        return """
                {"format": 2, "inputs": [{"index": 1, "type": "toggle", "value": false},
                   {"index": 2, "type": "slider", "value": 0, "min": 0, "max": 10, "step": 0.5},
                   {"index": 3, "type": "input", "value": "", "max_length": 20}],
                 "program": {"form": {"type": "custom_form", "title": "Settings", "content": [{"type": "label", "text": "Hi"},
                     {"type": "toggle", "text": "PvP"}, {"type": "slider", "text": "Volume", "min": 0, "max": 10, "step": 0.5},
                     {"type": "input", "text": "Name"}]},
                   "scene": {"format": 1, "root": {"type": "screen", "children": [
                     {"type": "toggle", "name": "PvP", "input": {"index": 1}, "size": [100, 20], "offset": [0, -60]},
                     {"type": "slider", "name": "Volume", "input": {"index": 2}, "size": [100, 10], "offset": [0, -30]},
                     {"type": "edit_box", "name": "Name", "input": {"index": 3}, "size": [100, 20], "offset": [0, 0]},
                     {"type": "button", "text": "Send", "command": "submit", "size": [100, 20], "offset": [0, 40]}%s]}}}}
                """.formatted(extra);
    }

    /**
     * Returns the first AbstractWidget child whose message text equals the caption and throws an
     * AssertionError naming the caption otherwise. The caption can come from a label child, as in
     * the slider hover test.
     */
    static AbstractWidget control(final Screen screen, final String caption) {
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(candidate -> candidate.getMessage().getString().equals(caption)).findFirst()
                .orElseThrow(() -> new AssertionError("No control " + caption));
    }

    /// Clicks the control with the caption at the fraction of its width, and ticks once.
    static void press(final Screen screen, final String caption, final double fraction) {
        final AbstractWidget widget = control(screen, caption);
        // Clicks at the given fraction of the width and one pixel below the top edge. For a
        // slider, the fraction chooses the value.
        assertTrue(TestScreens.click(screen, widget.getX() + widget.getWidth() * fraction, widget.getY() + 1), caption);
        // Ticks the global Minecraft instance, not a client passed in.
        Minecraft.getInstance().tick();
    }

    /// The custom clicks the client sent, as id and NBT text.
    static List<String> clicks(final Minecraft client) {
        // Keeps the order sent. A click without payload shows as its id followed by a space and an
        // empty string.
        return client.sentPackets().stream().filter(ServerboundCustomClickActionPacket.class::isInstance)
                .map(ServerboundCustomClickActionPacket.class::cast)
                .map(click -> click.id() + " " + click.payload().map(Object::toString).orElse("")).toList();
    }

    /**
     * For example, nbt("button_id", 1) gives the text of a compound holding the int button_id = 1,
     * the answer for the second button.
     */
    static String nbt(final String key, final int value) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt(key, value);
        return tag.toString();
    }

    /**
     * The text of a compound holding exit = true, the answer sent when a screen is left without
     * choosing.
     */
    static String exit() {
        final CompoundTag tag = new CompoundTag();
        tag.putBoolean("exit", true);
        return tag.toString();
    }

    @Test
    void simpleFormButtonAnswersTheServer() {
        assertTrue(client.receive(new NativeFormPayload(new NativeFormMessage(7, simpleForm(1, "")))));
        // Drawing a frame first shows the scene renders without failing before the button is
        // pressed.
        client.gui.extractRenderState(0, 0, 1.0F);
        press(assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen()), "Sell", 0.5);
        assertNull(client.gui.screen());
        // Sell's action is 1, so the answer is button_id 1 under form 7.
        assertEquals(List.of("viabedrock:form/7 " + nbt("button_id", 1)), clicks(client));
    }

    @Test
    void escapeClosesTheFormWithExit() {
        client.receive(new NativeFormPayload(new NativeFormMessage(8, simpleForm(1, ""))));
        // The form closes, and the only answer is exit under form 8.
        TestScreens.key(client.gui.screen(), 41);
        assertNull(client.gui.screen());
        assertEquals(List.of("viabedrock:form/8 " + exit()), clicks(client));
    }

    @Test
    void formThatCannotBeShownOpensItsFallbackButtons() {
        // A response index outside the fallback's buttons is refused when the scene is read
        client.receive(new NativeFormPayload(new NativeFormMessage(3, simpleForm(2, ""))));
        // This is the fallback screen: Sell is its second button, so it answers with button_id 1.
        TestScreens.clickButton(client.gui.screen(), "Sell");
        // An image without texture fails at the first frame
        client.receive(new NativeFormPayload(new NativeFormMessage(4, simpleForm(1, MISSING_IMAGE))));
        assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen());
        // The scene screen opened, and drawing its first frame replaces it with the fallback
        // titled Shop.
        client.gui.extractRenderState(0, 0, 1.0F);
        assertEquals("Shop", client.gui.screen().getTitle().getString());
        TestScreens.clickButton(client.gui.screen(), "Buy");
        assertNull(client.gui.screen());
        // Each answer keeps its own form id, 3 and 4.
        assertEquals(List.of("viabedrock:form/3 " + nbt("button_id", 1), "viabedrock:form/4 " + nbt("button_id", 0)), clicks(client));
    }

    @Test
    void customFormSendsTheChangedValues() {
        assertTrue(client.receive(new NativeCustomFormPayload(new NativeFormMessage(5, customForm("")))));
        client.gui.extractRenderState(0, 0, 1.0F);
        final Screen screen = assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen());
        // Only the toggle changes, from false to true.
        press(screen, "PvP", 0.5);
        press(screen, "Send", 0.5);
        assertNull(client.gui.screen());
        final CompoundTag values = new CompoundTag();
        values.putBoolean("1", true);
        values.putFloat("2", 0.0F);
        values.putString("3", "");
        // Every input is sent under its index, including the slider and text input left at their
        // starting values 0.0 and "".
        assertEquals(List.of("viabedrock:form/5 " + values), clicks(client));
    }

    @Test
    void sliderSnapsToItsStepAndTypedTextIsSent() {
        client.receive(new NativeCustomFormPayload(new NativeFormMessage(6, customForm(""))));
        final Screen screen = client.gui.screen();
        // 0.74 of the width maps to about 7.4 on the 0..10 range, and the 0.5 step moves it to the
        // 7.5 expected below.
        press(screen, "Volume", 0.74);
        // Clicking the Name box focuses it so that the typed characters go into it.
        press(screen, "Name", 0.5);
        screen.charTyped(new CharacterEvent('A'));
        screen.charTyped(new CharacterEvent('l'));
        press(screen, "Send", 0.5);
        final CompoundTag values = new CompoundTag();
        // The toggle was not touched, so it is sent as false.
        values.putBoolean("1", false);
        values.putFloat("2", 7.5F);
        values.putString("3", "Al");
        assertEquals(List.of("viabedrock:form/6 " + values), clicks(client));
    }

    @Test
    void sliderShowsItsHoverStateOnlyWhileHovered() {
        // The slider's state children each hold a label
        client.receive(new NativeCustomFormPayload(new NativeFormMessage(9, customForm("").replace(
                "\"offset\": [0, -30]}", "\"offset\": [0, -30], \"default_control\": \"idle\", \"hover_control\": \"hover\", \"children\": ["
                        + "{\"type\": \"panel\", \"name\": \"idle\", \"children\": [{\"type\": \"label\", \"text\": \"Idle\"}]},"
                        + "{\"type\": \"panel\", \"name\": \"hover\", \"children\": [{\"type\": \"label\", \"text\": \"Hover\"}]}]}"))));
        // With the pointer at (0, 0), away from the slider, only the idle child's label is drawn.
        assertEquals(List.of(true, false), labels(0, 0));
        // The slider's control takes its caption from the label shown
        final AbstractWidget slider = control(client.gui.screen(), "Idle");
        // These are the slider's centre coordinates, used to hover it.
        final int x = slider.getX() + slider.getWidth() / 2;
        final int y = slider.getY() + slider.getHeight() / 2;
        assertEquals(List.of(false, true), labels(x, y));
        // Moving the pointer away shows the idle label again.
        assertEquals(List.of(true, false), labels(0, 0));
    }

    /// Whether a frame drawn with the pointer at x, y shows the Idle and the Hover label.
    private List<Boolean> labels(final int x, final int y) {
        // The texts list holds the strings drawn in that frame.
        final List<String> texts = client.gui.extractRenderState(x, y, 1.0F).texts;
        return List.of(texts.contains("Idle"), texts.contains("Hover"));
    }

    @Test
    void customFormThatCannotBeShownAsksForTheOrdinaryForm() {
        final CompoundTag fallback = new CompoundTag();
        fallback.putBoolean("fallback", true);
        // A control the scene cannot hold: no screen opens
        client.receive(new NativeCustomFormPayload(new NativeFormMessage(1, customForm(", {\"type\": \"video\"}"))));
        assertNull(client.gui.screen());
        // An image without texture fails at the first frame: the screen closes
        client.receive(new NativeCustomFormPayload(new NativeFormMessage(2, customForm(MISSING_IMAGE))));
        assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen());
        // This frame fails on the image, and the screen closes with nothing in its place.
        client.gui.extractRenderState(0, 0, 1.0F);
        assertNull(client.gui.screen());
        assertEquals(List.of("viabedrock:form/1 " + fallback, "viabedrock:form/2 " + fallback), clicks(client));
    }
}
