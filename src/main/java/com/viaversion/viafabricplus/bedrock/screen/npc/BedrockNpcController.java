/*
 * Drives one NPC scene and turns player actions into ServerboundCustomClickActionPacket replies.
 * Plain dialogues delegate to BedrockNpcConversation, which answers at most once, with a button id
 * or an exit. When the scene carries an editor program, an NpcEditorState holds the editable
 * state. Commands and text edits change it, its updates are sent as edit packets, and refresh
 * rebuilds the shown scene from the resolver's local view. Each sending path first checks that
 * this is still the active controller on a live owner connection.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import com.mojang.blaze3d.Blaze3D;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.raphimc.viabedrock.api.model.NativeNpcDialogueMessage;
import net.raphimc.viabedrock.api.resourcepack.ui.NpcDialogueUi;
import net.raphimc.viabedrock.api.resourcepack.ui.NpcEditorState;

final class BedrockNpcController implements NativeUiController, NativeUiController.Inputs {

    private final ClientPacketListener owner;
    private final BedrockNpcConversation conversation;
    private final NpcEditorState editor;
    private final NpcDialogueUi resolver;
    private BedrockNpcScene editorScene;
    /**
     * Interactive nodes of the current editorScene, matched by identity so only nodes from the
     * tree now shown count.
     */
    private final Set<NativeUiScene.Node> editorControls =
            Collections.newSetFromMap(new IdentityHashMap<>());

    BedrockNpcController(final ClientPacketListener owner, final BedrockNpcScene scene) {
        this.owner = owner;
        this.conversation = new BedrockNpcConversation(scene);
        if (scene.editorSource() == null) {
            this.editor = null;
            this.resolver = null;
        } else {
            // The editor program sits under program.editor. A response_id that differs from the
            // scene identifier throws here, and accept then rejects the message.
            final JsonObject document = JsonParser.parseString(scene.editorSource()).getAsJsonObject();
            final JsonObject program = document.getAsJsonObject("program");
            final JsonObject source = program.getAsJsonObject("editor");
            if (!scene.identifier().equals(source.get("response_id").getAsString())) {
                throw new IllegalArgumentException("NPC editor identity does not match its scene");
            }
            this.editor = new NpcEditorState(source);
            this.resolver = NpcDialogueUi.fromProgram(program);
            this.editorScene = scene;
            collectEditorControls(scene.root());
        }
    }

    String identifier() {
        return this.conversation.scene().identifier();
    }

    void retire() {
        this.conversation.retire();
    }

    boolean ownedBy(final ClientPacketListener owner) {
        return this.owner == owner;
    }

    @Override
    public String title() {
        // In editor mode the title and root come from editorScene, which refresh replaces, while
        // conversation keeps the scene first received.
        return this.editor == null
                ? this.conversation.scene().title()
                : this.editorScene.title();
    }

    @Override
    public NativeUiScene.Node root() {
        return this.editor == null
                ? this.conversation.scene().root()
                : this.editorScene.root();
    }

    @Override
    public void validateVisibleControls() {
        NativeUiScene.validateVisibleControls(this.root(), BedrockNpcScene.RENDERERS);
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        for (final NativeUiScene.Node node : controls) {
            // Each response control needs an action or a url, and command or input controls pass
            // only in editor mode. For example, an input node in a plain dialogue throws.
            if (!(node.properties().has("action")
                    || node.properties().has("url")
                    || this.editor != null
                    && (node.properties().has("command")
                            || node.properties().has("input")))) {
                throw new IllegalArgumentException("Unsupported native NPC interaction");
            }
        }
    }

    @Override
    public boolean current() {
        // False once the conversation has answered or been retired, once another controller is
        // active, or once the owner connection is gone.
        return this.conversation.current()
                && BedrockNativeNpcs.current(this)
                && BedrockNativeNpcs.connected(this.owner);
    }

    @Override
    public NativeUiController.Activation activate(final NativeUiScene.Node node) {
        if (!this.current()) return NativeUiController.Activation.STAY;
        if (this.editor != null) {
            // Only a node from the current editor tree that carries a command is acted on.
            if (!this.editorControls.contains(node)
                    || !node.properties().has("command")) {
                return NativeUiController.Activation.STAY;
            }
            this.editor.activate(
                    node.string("command", ""),
                    node.properties().has("selection")
                            ? node.properties().get("selection").getAsBigDecimal().intValueExact()
                            : -1);
            this.sendEditorUpdates();
            // When the command closes the editor, the conversation sends its single exit reply and
            // the screen closes.
            if (this.editor.closed()) {
                this.conversation.cancel(this::respond);
                return NativeUiController.Activation.CLOSE;
            }
            return NativeUiController.Activation.STAY;
        }
        // Plain dialogues close only after a button response is sent; a url node opens its link
        // and stays open.
        return this.conversation.activate(node, this::respond, Blaze3D::openUri)
                ? NativeUiController.Activation.CLOSE
                : NativeUiController.Activation.STAY;
    }

    @Override
    public void cancel() {
        if (!this.current()) return;
        if (this.editor != null) {
            while (!this.editor.closed()) this.editor.cancel();
            this.sendEditorUpdates();
        }
        this.conversation.cancel(this::respond);
    }

    @Override
    public NativeUiController.Activation dismiss() {
        if (this.editor == null) return NativeUiController.super.dismiss();
        if (!this.current()) return NativeUiController.Activation.STAY;
        // Unlike cancel, dismiss cancels the editor once and closes only if that leaves it closed.
        this.editor.cancel();
        this.sendEditorUpdates();
        if (this.editor.closed()) {
            this.conversation.cancel(this::respond);
            return NativeUiController.Activation.CLOSE;
        }
        return NativeUiController.Activation.STAY;
    }

    @Override
    public void refresh() {
        if (this.editor == null || this.editor.closed()) return;
        // The resolved view is parsed as a new message under the same identifier, so its
        // response_id and nodes are checked again.
        this.editorScene = BedrockNpcScene.parse(new NativeNpcDialogueMessage(
                this.identifier(), this.resolver.resolveLocal(this.editor).toString()
        ));
        // Cleared before refilling so controls from the replaced tree stop working.
        this.editorControls.clear();
        this.collectEditorControls(this.editorScene.root());
    }

    @Override
    public Inputs inputs() {
        // Inputs are exposed only in editor mode. The methods below dereference editor and
        // resolver, which are null otherwise.
        return this.editor == null ? null : this;
    }

    @Override
    public int maxLength(final int index) {
        return this.editor.maxLength(index);
    }

    @Override
    public String text(final int index) {
        return this.editor.text(index);
    }

    @Override
    public String placeholder(final int index) {
        return this.resolver.placeholder(this.editor, index);
    }

    @Override
    public boolean isSlider(final int index) {
        // The editor has only text inputs, so slide and adjust throw on any call.
        return false;
    }

    @Override
    public void slide(final int index, final double fraction) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public void adjust(final int index, final int direction) {
        throw new IllegalArgumentException("NPC editor has no slider input");
    }

    @Override
    public boolean setText(final int index, final String value) {
        // A stale controller reports no change and leaves the editor untouched.
        if (!this.current()) return false;
        final boolean changed = this.editor.setText(index, value);
        this.sendEditorUpdates();
        return changed;
    }

    private void collectEditorControls(final NativeUiScene.Node node) {
        if (node.interactive()) this.editorControls.add(node);
        node.children().forEach(this::collectEditorControls);
    }

    private void sendEditorUpdates() {
        // Nothing is drained or sent unless this controller is active on its live connection.
        if (!BedrockNativeNpcs.current(this)
                || !BedrockNativeNpcs.connected(this.owner)) return;
        for (final NpcEditorState.Update update : this.editor.drainUpdates()) {
            // Each update becomes its own packet on the scene identifier.
            final CompoundTag response = new CompoundTag();
            response.putInt("edit_type", update.type().getValue());
            response.putString("data", update.data());
            response.putInt("action_index", update.actionIndex());
            this.owner.send(new ServerboundCustomClickActionPacket(
                    Identifier.parse(this.identifier()),
                    Optional.of(response)
            ));
        }
    }

    private void respond(final int action) {
        if (BedrockNativeNpcs.current(this)
                && BedrockNativeNpcs.connected(this.owner)) {
            respond(this.owner, Identifier.parse(this.identifier()), action);
        }
    }

    /**
     * Used when no controller could be built. tryParse returns null for an identifier that does
     * not parse, and then no reply is sent.
     */
    static void reject(final ClientPacketListener owner, final String identifier) {
        final Identifier id = Identifier.tryParse(identifier);
        if (id != null && BedrockNativeNpcs.connected(owner)) respond(owner, id, -1);
    }

    private static void respond(
            final ClientPacketListener owner,
            final Identifier identifier,
            final int action
    ) {
        final CompoundTag response = new CompoundTag();
        // A negative action closes the dialogue without choosing a button
        if (action < 0) {
            response.putBoolean("exit", true);
        } else {
            // For example, action 3 sends {button_id: 3}, while -1 from cancel sends {exit: true}.
            response.putInt("button_id", action);
        }
        owner.send(new ServerboundCustomClickActionPacket(
                identifier,
                Optional.of(response)
        ));
    }

    @Override
    public void failed(final RuntimeException error) {
        // Sends the exit reply through cancel, then retires this controller and closes its screen;
        // a stale controller does nothing.
        if (!this.current()) return;
        ViaFabricPlusBedrock.impl().logger().error("Native NPC scene could not be rendered", error);
        this.cancel();
        BedrockNativeNpcs.close(this);
    }
}
