/*
 * Tests that NPC dialogues and the NPC editor open a NativeUiSceneScreen and answer through custom
 * clicks. These clicks use the NPC's response id instead of a form id and reuse the form tests'
 * helpers. A dialogue button answers with button_id, a scene that fails answers with exit, and a
 * message with a null scene closes only the open dialogue that has the same id. The editor sends
 * an edit record for each change and for leaving.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import static com.viaversion.viafabricplus.bedrock.screen.BedrockNativeFormsTest.clicks;
import static com.viaversion.viafabricplus.bedrock.screen.BedrockNativeFormsTest.exit;
import static com.viaversion.viafabricplus.bedrock.screen.BedrockNativeFormsTest.nbt;
import static com.viaversion.viafabricplus.bedrock.screen.BedrockNativeFormsTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.screen.npc.NativeNpcDialoguePayload;
import com.viaversion.viafabricplus.bedrock.screen.npc.NativeNpcEditorPayload;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiSceneScreen;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.nbt.CompoundTag;
import net.raphimc.viabedrock.api.model.NativeNpcDialogueMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/// NPC dialogues and the NPC editor shown as native Bedrock screens, answered with custom clicks.
class BedrockNativeNpcsTest {
    /**
     * JUnit creates a new instance for each test method, so each test joins before it runs.
     */
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void tearDown() {
        client.disconnect();
        client.gui.setScreen(null);
    }

    /// A dialogue of the NPC answering under the id: Trade and Leave buttons (responses 0 and 1), then the extra nodes.
    private static NativeNpcDialogueMessage dialogue(final String id, final String extra) {
        // The id is used both as the message id and as the scene's response_id. One test separates
        // the two by taking the scene built for another id.
        return new NativeNpcDialogueMessage(id, """
                {"format": 1, "response_id": "%s", "conversation": {"title": "Villager"}, "root": {"type": "screen", "children": [
                   {"type": "button", "text": "Trade", "action": 0, "size": [100, 20], "offset": [0, -15]},
                   {"type": "button", "text": "Leave", "action": 1, "size": [100, 20], "offset": [0, 15]}%s]}}
                """.formatted(id, extra));
    }

    /// The editor of NPC npc:bob: its name field (set_name) and a button running the NPC's action 2.
    private static NativeNpcDialogueMessage editor() {
        // The same page text serves as the root and as pages.main. Its edit box is bound to input
        // 0, the editor field "name", which starts as Bob, has a max length of 16 and updates
        // through set_name.
        final String page = """
                {"type": "screen", "children": [
                   {"type": "edit_box", "name": "Name", "input": {"index": 0}, "size": [100, 20], "offset": [0, -15]},
                   {"type": "button", "text": "Run", "command": "action", "selection": 2, "size": [100, 20], "offset": [0, 15]}]}""";
        return new NativeNpcDialogueMessage("npc:bob", """
                {"format": 2, "response_id": "npc:bob", "conversation": {"title": "Bob"}, "root": %s,
                 "program": {"editor": {"response_id": "npc:bob", "fields": [{"id": "name", "value": "Bob", "max_length": 16, "update": "set_name"}]},
                   "pages": {"main": %s}}}
                """.formatted(page, page));
    }

    /**
     * The text of the compound of one editor edit: edit_type, data and action_index.
     */
    private static String edit(final int type, final String data, final int action) {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("edit_type", type);
        tag.putString("data", data);
        tag.putInt("action_index", action);
        return tag.toString();
    }

    @Test
    void dialogueButtonAnswersTheNpc() {
        assertTrue(client.receive(new NativeNpcDialoguePayload(dialogue("npc:villager", ""))));
        client.gui.extractRenderState(0, 0, 1.0F);
        press(assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen()), "Leave", 0.5);
        assertNull(client.gui.screen());
        // Leave's action is 1, and the answer goes out under the dialogue's own id.
        assertEquals(List.of("npc:villager " + nbt("button_id", 1)), clicks(client));
    }

    @Test
    void messageWithoutSceneClosesOnlyItsDialogue() {
        client.receive(new NativeNpcDialoguePayload(dialogue("npc:villager", "")));
        final Screen open = client.gui.screen();
        // A null scene for a different id leaves the open dialogue in place.
        client.receive(new NativeNpcDialoguePayload(new NativeNpcDialogueMessage("npc:other", null)));
        assertSame(open, client.gui.screen());
        client.receive(new NativeNpcDialoguePayload(new NativeNpcDialogueMessage("npc:villager", null)));
        assertNull(client.gui.screen());
        // Closing through a null scene sends no answer.
        assertEquals(List.of(), clicks(client));
    }

    @Test
    void dialogueThatCannotBeShownIsLeft() {
        // A scene answering under another id is refused when read
        client.receive(new NativeNpcDialoguePayload(new NativeNpcDialogueMessage("npc:a", dialogue("npc:b", "").scene())));
        assertNull(client.gui.screen());
        // An image without texture fails at the first frame
        client.receive(new NativeNpcDialoguePayload(dialogue("npc:c", BedrockNativeFormsTest.MISSING_IMAGE)));
        assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen());
        client.gui.extractRenderState(0, 0, 1.0F);
        // The first frame fails and closes the screen, and exit is sent under npc:c.
        assertNull(client.gui.screen());
        assertEquals(List.of("npc:a " + exit(), "npc:c " + exit()), clicks(client));
    }

    @Test
    void editorSendsEachEdit() {
        assertTrue(client.receive(new NativeNpcEditorPayload(editor())));
        client.gui.extractRenderState(0, 0, 1.0F);
        final Screen screen = assertInstanceOf(NativeUiSceneScreen.class, client.gui.screen());
        // The expected data Bobs shows the typed s is added after the field's starting text Bob.
        press(screen, "Name", 0.9);
        screen.charTyped(new CharacterEvent('s'));
        press(screen, "Run", 0.5);
        // Running an action does not close the editor.
        assertSame(screen, client.gui.screen());
        // The name edit is sent as type 3 with the new text, and the Run button as type 1 with
        // action index 2.
        assertEquals(List.of("npc:bob " + edit(3, "Bobs", 0), "npc:bob " + edit(1, "", 2)), clicks(client));
    }

    @Test
    void escapeLeavesTheEditorWithItsClosingCommands() {
        client.receive(new NativeNpcEditorPayload(editor()));
        TestScreens.key(client.gui.screen(), 41);
        assertNull(client.gui.screen());
        // Leaving sends an edit of type 2 with empty data, then exit, in that order.
        assertEquals(List.of("npc:bob " + edit(2, "", 0), "npc:bob " + exit()), clicks(client));
    }
}
