/*
 * Adapts a form scene to NativeUiController so a NativeUiSceneScreen can draw and drive it.
 * Without custom state, activating a node sends its action index. With a BedrockCustomFormState,
 * nodes carry commands or input descriptors that edit the state, refresh() swaps in a newly
 * resolved scene, and submit sends the packed response. The responded flag lets at most one answer
 * out per controller: a button, an exit, a submit or a fallback request.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiController;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.nbt.CompoundTag;

final class BedrockFormController implements NativeUiController {
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockCustomFormState custom;
    /**
     * Replaced by refresh() for custom forms and fixed otherwise.
     */
    private BedrockFormScene scene;
    private boolean responded;

    BedrockFormController(
        final ClientPacketListener owner,
        final int formId,
        final BedrockFormScene scene,
        final BedrockCustomFormState custom
    ) {
        this.owner = owner;
        this.formId = formId;
        this.scene = scene;
        this.custom = custom;
    }

    @Override
    public String title() {
        return this.scene.fallback().title();
    }

    @Override
    public NativeUiScene.Node root() {
        return this.scene.root();
    }

    @Override
    public void validateVisibleControls() {
        this.scene.validateVisibleControls();
    }

    @Override
    public void validateResponseControls(final List<NativeUiScene.Node> controls) {
        // Checked only when the form has buttons. At least one given control must map to a button
        // index, and exit controls (-1) do not count.
        if (!this.scene.fallback().buttons().isEmpty()
            && controls.stream().noneMatch(node -> node.action() >= 0)
        ) {
            throw new IllegalArgumentException("Native form has no usable response controls");
        }
    }

    @Override
    public boolean current() {
        return BedrockNativeForms.current(this.owner);
    }

    @Override
    public Inputs inputs() {
        return this.custom;
    }

    @Override
    public void refresh() {
        if (this.custom != null) {
            this.scene = this.custom.scene();
        }
    }

    @Override
    public Activation activate(final NativeUiScene.Node node) {
        if (this.responded) {
            // After an answer, further activations do nothing and the screen stays.
            return Activation.STAY;
        }
        if (this.custom == null) {
            this.respond(node.action());
            return Activation.CLOSE;
        }
        final String command = node.string("command", "");
        // Either a cancel command or an action of -1 sends an exit.
        if (command.equals("cancel") || node.action() == -1) {
            this.cancel();
            return Activation.CLOSE;
        }
        if (command.equals("submit")) {
            // response() runs before responded is set, so if it throws, no answer is recorded.
            final CompoundTag response = this.custom.response();
            this.responded = true;
            BedrockNativeForms.respond(this.owner, this.formId, response);
            return Activation.CLOSE;
        }
        // Nodes with neither a command nor an input descriptor are inert.
        if (!node.properties().has("input")) {
            return Activation.STAY;
        }
        final JsonObject input = node.properties().getAsJsonObject("input");
        final int index = input.get("index").getAsBigDecimal().intValueExact();
        // Dispatch order is expand, explicit option, toggle, then slider, where activating a
        // slider steps it up once. Other types, such as text inputs, are left unchanged.
        if (command.equals("expand")) {
            this.custom.expand(index);
        } else if (input.has("option")) {
            this.custom.select(index, input.get("option").getAsBigDecimal().intValueExact());
        } else if (this.custom.type(index).equals("toggle")) {
            this.custom.toggle(index);
        } else if (this.custom.isSlider(index)) {
            this.custom.adjust(index, 1);
        }
        return Activation.STAY;
    }

    @Override
    public void cancel() {
        this.respond(-1);
    }

    private void respond(final int action) {
        if (this.responded) {
            return;
        }
        this.responded = true;
        BedrockNativeForms.respond(this.owner, this.formId, action);
    }

    @Override
    public void failed(final RuntimeException error) {
        // Ignores failures after an answer or once the connection is no longer current.
        if (this.responded || !this.current()) {
            return;
        }
        ViaFabricPlusBedrock.impl().logger().warn("Could not render native form; requesting its ordinary controls", error);
        this.responded = true;
        final Minecraft client = Minecraft.getInstance();
        // A form without custom state falls back to a local plain screen. A custom form instead
        // asks for its ordinary controls with a fallback reply and closes.
        if (this.custom == null) {
            client.setScreenAndShow(new BedrockFallbackFormScreen(this.owner, this.formId, this.scene.fallback()));
        } else {
            BedrockNativeForms.fallback(this.owner, this.formId);
            client.setScreenAndShow(null);
        }
    }
}
