/*
 * Hub screen with buttons to the character slots and owned packs screens, plus a text field for
 * importing a classic pack from a local path. importPack parses the typed path, loads the pack
 * asynchronously and, back on the client thread, opens BedrockClassicSkinPackScreen with no owned
 * pack. That screen calls chosen when a skin is saved; chosen shows the result and then follows
 * the server's answer to the live change. One request counter serves both async paths, so only the
 * latest one may write the status, and removed() bumps it to drop an import still loading.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicAssets;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/// The dressing room: the account's characters, its owned classic skin packs, and the import of a classic skin pack
/// (a `.mcpack`/zip file) from this computer. Choosing a skin of a pack comes back here with the result.
public final class BedrockDressingRoomScreen extends VFPScreen {

    /**
     * Replaced on each init; its text is carried over so a resize keeps what was typed.
     */
    private EditBox path;
    private Button importPack;
    private Component status = Component.empty();
    private boolean importing;
    /**
     * Shared by importPack and chosen; each raises it and its callback acts only while its value
     * is still current.
     */
    private int request;

    public BedrockDressingRoomScreen() {
        super(Component.translatable("bedrock_dressing_room.viafabricplus.title"), true);
    }

    @Override
    protected void init() {
        super.init();
        // Every control is 200 px wide and centred on the screen.
        final int left = this.width / 2 - 100;
        addRenderableWidget(Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.characters"),
                button -> new BedrockCharacterSlotsScreen().open(this)).bounds(left, 56, 200, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.owned_packs"),
                button -> new BedrockOwnedSkinPacksScreen(this).open(this)).bounds(left, 80, 200, 20).build());
        // Read from the old field before it is replaced, so the new one starts with the same text.
        final String typed = this.path == null ? "" : this.path.getValue();
        this.path = addRenderableWidget(new EditBox(this.font, left, 116, 200, 20,
                Component.translatable("bedrock_dressing_room.viafabricplus.pack_path")));
        // Raised so long absolute paths fit; the EditBox default limit is far shorter.
        this.path.setMaxLength(4096);
        this.path.setHint(Component.translatable("bedrock_dressing_room.viafabricplus.pack_path"));
        this.path.setValue(typed);
        this.importPack = addRenderableWidget(Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.import"),
                button -> importPack()).bounds(left, 140, 200, 20).build());
        // Keeps the button disabled when a resize happens during a load.
        this.importPack.active = !this.importing;
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        final int width = Math.min(300, this.width - 24);
        // The status sits at y 168, below the import button that ends at y 160.
        graphics.textWithWordWrap(this.font, this.status, (this.width - width) / 2, 168, width, 0xFF58A6FF);
    }

    @Override
    public void removed() {
        // A pack still being read when the screen closes is not opened any more.
        if (this.importing) {
            // Only an import is cancelled: a pending live result from chosen keeps its counter
            // value and still writes the status shown on return.
            this.request++;
            this.importing = false;
            this.status = Component.empty();
        }
        super.removed();
    }

    /// Reads the classic skin pack at the typed path and opens it to choose a skin.
    private void importPack() {
        if (this.importing) return;
        String typed = this.path.getValue().strip();
        // A path wrapped in double quotes is unwrapped, so `"/packs/a.mcpack"` becomes
        // /packs/a.mcpack; a lone quote is left as it is.
        if (typed.length() >= 2 && typed.startsWith("\"") && typed.endsWith("\"")) typed = typed.substring(1, typed.length() - 1);
        final Path file;
        try {
            // Empty input goes through the same invalid-path branch instead of reaching Path.of,
            // which would accept it as an empty path.
            if (typed.isEmpty()) throw new InvalidPathException(typed, "No path was typed");
            file = Path.of(typed);
        } catch (final InvalidPathException e) {
            this.status = Component.translatable("bedrock_dressing_room.viafabricplus.invalid_path");
            return;
        }
        final int request = ++this.request;
        this.importing = true;
        // Stays disabled until the load callback, or the next init, re-enables it.
        this.importPack.active = false;
        this.status = Component.translatable("bedrock_dressing_room.viafabricplus.loading_pack");
        BedrockClassicAssets.load(file).whenComplete((pack, error) -> this.minecraft.execute(() -> {
            // A load superseded or cancelled by removed() is ignored; removed() has already
            // cleared `importing`.
            if (request != this.request) return;
            this.importing = false;
            if (this.importPack != null) this.importPack.active = true;
            if (error != null) {
                this.status = Component.translatable("bedrock_dressing_room.viafabricplus.import_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not import the classic skin pack " + file, error);
                return;
            }
            this.status = Component.empty();
            // A null owned pack makes the skin screen save the skin without writing to the
            // account.
            new BedrockClassicSkinPackScreen(this, pack, null).open(this);
        }));
    }

    /// Shows which skin was chosen and, when it was also sent to the server, whether the server took it.
    void chosen(final String skin, @Nullable final CompletableFuture<Boolean> live) {
        // The plain chosen message shows at once; with no live future it is the final status.
        this.status = Component.translatable("bedrock_dressing_room.viafabricplus.chosen", skin);
        if (live == null) return;
        // A new value stops an older live result from overwriting this one.
        final int request = ++this.request;
        live.whenComplete((confirmed, error) -> this.minecraft.execute(() -> {
            if (request != this.request) return;
            // Only a completed TRUE counts as applied; an error, false or null all give the live
            // failure message.
            this.status = error == null && Boolean.TRUE.equals(confirmed)
                    ? Component.translatable("bedrock_dressing_room.viafabricplus.live_applied", skin)
                    : Component.translatable("bedrock_dressing_room.viafabricplus.live_failed", skin);
        }));
    }
}
