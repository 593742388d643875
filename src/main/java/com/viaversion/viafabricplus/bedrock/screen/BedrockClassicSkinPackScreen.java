/*
 * Lists the skins of one classic pack and turns the chosen one into the account's saved
 * appearance. SkinList.setSelected copies the picked entry into `selected` and refreshes the
 * Choose button; that button or a double click calls chooseSelected. For an owned pack,
 * chooseSelected first runs BedrockCharacterProfiles.selectClassic asynchronously. Its callback
 * moves to the client thread and goes on only if the request counter, the open screen and the
 * signed-in account still match. save then imports the skin, asks for a live change and hands both
 * to the dressing room. `saving` keeps a second choose out while one is pending, and `request`
 * lets removed() discard late results.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicSkinPack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockOwnedSkinPacks;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/// The skins of one classic skin pack. Choosing one saves it as the account's character (a pack owned on the account
/// is also written to the account's active character slot first), sends it to the server when playing there, and
/// goes back to the dressing room.
public final class BedrockClassicSkinPackScreen extends VFPScreen {

    /**
     * The screen returned to after a save; its chosen method receives the skin name and the live
     * result.
     */
    private final BedrockDressingRoomScreen dressingRoom;
    private final BedrockClassicSkinPack pack;
    /**
     * Null takes the local path in chooseSelected: no account write and no sign-in check.
     */
    private final BedrockOwnedSkinPacks.@Nullable Item owned;
    /**
     * Survives init rebuilds, so populate can reselect the same skin after a resize; null keeps
     * Choose disabled.
     */
    private BedrockClassicSkinPack.Skin selected;
    private SkinList skins;
    private Button choose;
    private Component status = Component.empty();
    /**
     * True only while selectClassic is pending; blocks chooseSelected and greys out the button.
     */
    private boolean saving;
    /**
     * Raised for each owned-pack choose and in removed(); a callback whose captured value no
     * longer matches does nothing.
     */
    private int request;

    /// `owned` is the account's pack the skins came from, or null for a pack imported from this computer.
    public BedrockClassicSkinPackScreen(final BedrockDressingRoomScreen dressingRoom, final BedrockClassicSkinPack pack,
                                        final BedrockOwnedSkinPacks.@Nullable Item owned) {
        super(Component.literal(pack.name()), true);
        this.dressingRoom = dressingRoom;
        this.pack = pack;
        this.owned = owned;
    }

    @Override
    protected void init() {
        super.init();
        // Built in init because the list sizes itself from the current width and height, so every
        // resize gets a fresh list.
        this.skins = addRenderableWidget(new SkinList());
        this.choose = Button.builder(Component.translatable("bedrock_dressing_room.viafabricplus.choose"),
                button -> chooseSelected()).build();
        addFooter(this.choose);
        // Runs after the button exists, because reselecting an entry goes through setSelected and
        // updateControls; the next line covers the case where nothing is selected.
        this.skins.populate();
        updateControls();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // The status wraps within 360 px, or the window less 12 px on each side; a 300 px window
        // gives 276 px starting at x 12.
        final int width = Math.min(360, this.width - 24);
        graphics.textWithWordWrap(this.font, this.status, (this.width - width) / 2, 54, width, 0xFF58A6FF);
    }

    @Override
    public void removed() {
        // Bumping the counter makes a pending selectClassic callback return early, and clearing
        // `saving` lets a reopened screen choose again.
        this.request++;
        this.saving = false;
        super.removed();
    }

    private void chooseSelected() {
        // Ignores a choose with nothing selected and a second choose while the account write runs.
        if (this.selected == null || this.saving) return;
        // Taken as a local so a later change of selection does not change which skin the async
        // path saves.
        final BedrockClassicSkinPack.Skin skin = this.selected;
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        // An imported pack is saved at once, even with no account signed in; save accepts a null
        // account.
        if (this.owned == null) {
            save(account, skin);
            return;
        }
        // An owned pack can only be written to a signed-in account, so the screen stays open with
        // a sign-in hint.
        if (account == null) {
            this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.sign_in");
            return;
        }
        final int request = ++this.request;
        this.saving = true;
        this.status = Component.translatable("bedrock_dressing_room.viafabricplus.choosing");
        updateControls();
        // The future may complete on another thread; minecraft.execute moves the handling onto the
        // client thread before screen state is touched.
        BedrockCharacterProfiles.selectClassic(account, this.owned, this.pack, skin).whenComplete((wardrobe, error) -> this.minecraft.execute(() -> {
            // A newer request, a removal, another screen or a changed account drops the result;
            // `saving` is then left as removed() or the newer request set it.
            if (request != this.request || this.minecraft.gui.screen() != this
                    || ViaFabricPlusBedrock.impl().account().get() != account) return;
            this.saving = false;
            // On failure the screen stays open and Choose is enabled again.
            if (error != null) {
                this.status = Component.translatable("bedrock_dressing_room.viafabricplus.choose_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not select the account skin", error);
                updateControls();
                return;
            }
            save(account, skin);
        }));
    }

    /// Saves the skin as the account's character, sends it to the server when playing there, and returns.
    private void save(final @Nullable BedrockAuthManager account, final BedrockClassicSkinPack.Skin skin) {
        final BedrockAppearanceStore.Appearance appearance;
        try {
            // The appearance is stored under the account's id; an IOException leaves this screen
            // open with a failure status instead of returning.
            appearance = ViaFabricPlusBedrock.impl().appearances()
                    .importPackSkin(BedrockAppearanceStore.accountId(account), this.pack, skin, skin.slim());
        } catch (final IOException e) {
            this.status = Component.translatable("bedrock_dressing_room.viafabricplus.choose_failed");
            ViaFabricPlusBedrock.impl().logger().warn("Could not save the chosen skin", e);
            updateControls();
            return;
        }
        CompletableFuture<Boolean> live;
        try {
            // A request that throws counts as a live change that did not take, so the dressing
            // room reports the live failure while the saved appearance stays.
            live = BedrockSkinChange.request(appearance);
        } catch (final RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not request live Bedrock skin", e);
            live = CompletableFuture.completedFuture(false);
        }
        // Called before the screen switch so the dressing room already holds the result when it is
        // shown.
        this.dressingRoom.chosen(skin.name(), live);
        VFPScreen.setScreen(this.dressingRoom);
    }

    private void updateControls() {
        // The null check covers any call before init has built the button.
        if (this.choose != null) this.choose.active = this.selected != null && !this.saving;
    }

    private final class SkinList extends ObjectSelectionList<SkinEntry> {

        private SkinList() {
            // With a 480x270 window the list is 360 wide and 158 high from y 72, rows 24 high;
            // setX then centres it at x 60.
            super(
                    BedrockClassicSkinPackScreen.this.minecraft,
                    Math.min(360, BedrockClassicSkinPackScreen.this.width - 24),
                    Math.max(24, BedrockClassicSkinPackScreen.this.height - 112),
                    72,
                    24
            );
            setX((BedrockClassicSkinPackScreen.this.width - getWidth()) / 2);
        }

        @Override
        public int getRowWidth() {
            // Rows are 12 px narrower than the list itself.
            return getWidth() - 12;
        }

        private void populate() {
            // Captured before clearEntries, since clearing may reset the selection through the
            // overridden setSelected.
            final BedrockClassicSkinPack.Skin selected = BedrockClassicSkinPackScreen.this.selected;
            clearEntries();
            for (final BedrockClassicSkinPack.Skin skin : BedrockClassicSkinPackScreen.this.pack.skins()) {
                final SkinEntry entry = new SkinEntry(skin);
                addEntry(entry);
                // Matching by equals lets a freshly built entry for the same skin regain the
                // selection.
                if (skin.equals(selected)) setSelected(entry);
            }
        }

        @Override
        public void setSelected(@Nullable final SkinEntry entry) {
            super.setSelected(entry);
            // Keeps the screen's `selected` in step with the list, including deselection to null.
            BedrockClassicSkinPackScreen.this.selected = entry == null ? null : entry.skin;
            BedrockClassicSkinPackScreen.this.updateControls();
        }
    }

    private final class SkinEntry extends ObjectSelectionList.Entry<SkinEntry> {

        private final BedrockClassicSkinPack.Skin skin;

        private SkinEntry(final BedrockClassicSkinPack.Skin skin) {
            this.skin = skin;
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
            final SkinList list = BedrockClassicSkinPackScreen.this.skins;
            graphics.text(BedrockClassicSkinPackScreen.this.font,
                    BedrockClassicSkinPackScreen.this.font.plainSubstrByWidth(this.skin.name(), list.getRowWidth() - 8),
                    list.getRowLeft() + 4, getY() + 7, 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
            // A click always selects; a double click also chooses, and true marks the click as
            // handled.
            BedrockClassicSkinPackScreen.this.skins.setSelected(this);
            if (doubled) BedrockClassicSkinPackScreen.this.chooseSelected();
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.skin.name());
        }
    }
}
