/*
 * Lists the skin packs owned by the signed-in account and opens the selected one. Loading is a
 * chain of steps. First `redeemXbox` synchronizes store purchases. The Minecoin wallet is then
 * refreshed, and `BedrockOwnedSkinPacks.list` fills the `PackList`. Opening downloads the pack
 * through `BedrockOwnedSkinPacks.load` and shows a `BedrockClassicSkinPackScreen`. Every async
 * step is tagged with the `request` counter and applied on the client thread only if `current`
 * still holds. The `loading` and `downloading` flags keep the operations from overlapping and
 * drive the button states through `updateControls`.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockOwnedSkinPacks;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class BedrockOwnedSkinPacksScreen extends VFPScreen {

    private final BedrockDressingRoomScreen dressingRoom;
    /**
     * The account is captured once when the screen is created; `accountId` is later compared with
     * the live account to detect a sign-in change.
     */
    private final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
    private final String accountId = BedrockAppearanceStore.accountId(this.account);
    private List<BedrockOwnedSkinPacks.Item> items;
    private BedrockOwnedSkinPacks.Item selected;
    private PackList packs;
    private Button open;
    private Button refresh;
    private Component status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.loading");
    private boolean downloading;
    private boolean loading;
    private int request;
    private BedrockMinecoinWallet wallet;

    public BedrockOwnedSkinPacksScreen(final BedrockDressingRoomScreen dressingRoom) {
        super(Component.translatable("bedrock_owned_skin_packs.viafabricplus.title"), true);
        this.dressingRoom = dressingRoom;
    }

    @Override
    public void tick() {
        super.tick();
        // The wallet needs a tick each frame so it can refresh on focus, on a timer, or on an
        // account change.
        this.wallet.tick();
    }

    @Override
    @SuppressWarnings("DataFlowIssue")
    protected void init() {
        super.init();
        // A new wallet is created on every `init`, because its buttons are sized from the current
        // screen width.
        this.wallet = new BedrockMinecoinWallet(this);
        this.wallet.buttons().forEach(this::addRenderableWidget);
        this.packs = addRenderableWidget(new PackList());
        this.open = Button.builder(Component.translatable("bedrock_owned_skin_packs.viafabricplus.open"),
                button -> openSelected()).build();
        this.refresh = Button.builder(Component.translatable("bedrock_owned_skin_packs.viafabricplus.refresh"),
                button -> loadItems()).build();
        this.refresh.active = this.account != null;
        addFooter(this.open, this.refresh);

        // Items already loaded are reused on re-init, such as after a resize, so a rebuild does
        // not fetch again.
        if (this.items != null) {
            this.packs.populate();
        } else if (this.account == null) {
            this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.sign_in");
        } else {
            loadItems();
        }
        updateControls();
    }

    @Override
    public void renderTitle(GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        int width = Math.min(360, this.width - 24);
        graphics.textWithWordWrap(this.font, this.status, (this.width - width) / 2, 54, width, 0xFF58A6FF);
    }

    @Override
    public void removed() {
        // Bumping `request` makes every callback still in flight fail `current`. A download status
        // is cleared because its result will never be shown.
        this.request++;
        if (this.downloading) this.status = Component.empty();
        this.downloading = false;
        this.loading = false;
        super.removed();
    }

    /**
     * A callback applies only if no newer request began, this screen is still displayed, and the
     * signed-in account still matches the one captured at creation.
     */
    private boolean current(final int request) {
        return request == this.request
                && this.minecraft.gui.screen() == this
                && this.accountId.equals(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()));
    }

    private void loadItems() {
        // Does nothing without an account or while another load or download is running.
        if (this.account == null || this.loading || this.downloading) return;
        int request = ++this.request;
        this.loading = true;
        this.status = Component.translatable("bedrock_marketplace.viafabricplus.synchronizing");
        updateControls();
        BedrockMarketplaceTransactions.redeemXbox(this.account).whenComplete((result, error) -> this.minecraft.schedule(() -> {
            if (!current(request)) return;
            Component purchaseStatus = null;
            if (error != null) {
                purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.sync_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not synchronize Microsoft Store purchases", error);
            } else if (result.failed() != 0) {
                purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.sync_partial", result.failed());
            }
            this.wallet.refresh();
            // The catalog step reuses the same request number, so `loading` stays set across both
            // stages.
            loadCatalog(request, purchaseStatus);
        }));
    }

    private void loadCatalog(final int request, @Nullable final Component purchaseStatus) {
        this.status = purchaseStatus == null
                ? Component.translatable("bedrock_owned_skin_packs.viafabricplus.loading")
                : purchaseStatus;
        // Like the purchase sync, the result is scheduled onto the client thread before any field
        // is touched.
        BedrockOwnedSkinPacks.list(this.account).whenComplete((items, error) -> this.minecraft.schedule(() -> {
            if (!current(request)) return;
            this.loading = false;
            if (error != null) {
                this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.load_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not load account skin packs", error);
            } else {
                this.items = items;
                // The previous selection survives a reload only if an equal item is still in the
                // new list.
                this.selected = items.stream().filter(item -> item.equals(this.selected)).findFirst().orElse(null);
                this.packs.populate();
                // A purchase-sync message takes priority over the empty-list message.
                this.status = purchaseStatus != null
                        ? purchaseStatus
                        : items.isEmpty()
                        ? Component.translatable("bedrock_owned_skin_packs.viafabricplus.empty")
                        : Component.empty();
            }
            updateControls();
        }));
        // Runs right away so the controls reflect the status set above; the scheduled callback
        // updates them again when the list arrives.
        updateControls();
    }

    private void openSelected() {
        if (this.account == null || this.selected == null || this.downloading || this.loading) return;
        int request = ++this.request;
        // The pack is captured so the download result can be matched against the selection at
        // click time.
        BedrockOwnedSkinPacks.Item pack = this.selected;
        this.downloading = true;
        this.status = Component.translatable("bedrock_dressing_room.viafabricplus.loading_pack");
        updateControls();
        BedrockOwnedSkinPacks.load(this.account, pack).whenComplete((content, error) -> this.minecraft.schedule(() -> {
            if (!current(request)) return;
            this.downloading = false;
            // If the selection changed during the download, the result is discarded rather than
            // opening a different pack than the one selected.
            if (!pack.equals(this.selected)) {
                this.status = Component.empty();
            } else if (error != null) {
                this.status = Component.translatable("bedrock_owned_skin_packs.viafabricplus.download_failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not download the selected skin pack", error);
            } else {
                this.status = Component.empty();
                new BedrockClassicSkinPackScreen(this.dressingRoom, content, pack).open(this);
            }
            updateControls();
        }));
    }

    private void updateControls() {
        // The null checks cover calls made before `init` has created the buttons.
        if (this.open != null) this.open.active = this.selected != null && !this.downloading && !this.loading && this.account != null;
        if (this.refresh != null) this.refresh.active = this.account != null && !this.downloading && !this.loading;
    }

    private final class PackList extends ObjectSelectionList<PackEntry> {

        private PackList() {
            // The list is at most 360 pixels wide, at least 36 pixels tall, starts at y 72 and
            // uses 36-pixel rows; `setX` then centers it.
            super(
                    BedrockOwnedSkinPacksScreen.this.minecraft,
                    Math.min(360, BedrockOwnedSkinPacksScreen.this.width - 24),
                    Math.max(36, BedrockOwnedSkinPacksScreen.this.height - 112),
                    72,
                    36
            );
            setX((BedrockOwnedSkinPacksScreen.this.width - getWidth()) / 2);
        }

        @Override
        public int getRowWidth() {
            return getWidth() - 12;
        }

        /**
         * Rebuilds the entries from `items`. The selected item is read first so the matching new
         * entry can be reselected.
         */
        private void populate() {
            BedrockOwnedSkinPacks.Item selected = BedrockOwnedSkinPacksScreen.this.selected;
            clearEntries();
            for (BedrockOwnedSkinPacks.Item item : BedrockOwnedSkinPacksScreen.this.items) {
                PackEntry entry = new PackEntry(item);
                addEntry(entry);
                if (item.equals(selected)) setSelected(entry);
            }
        }

        @Override
        public void setSelected(@Nullable final PackEntry entry) {
            super.setSelected(entry);
            BedrockOwnedSkinPacksScreen.this.selected = entry == null ? null : entry.item;
            BedrockOwnedSkinPacksScreen.this.updateControls();
        }
    }

    @SuppressWarnings("DataFlowIssue")
    private final class PackEntry extends ObjectSelectionList.Entry<PackEntry> {

        private final BedrockOwnedSkinPacks.Item item;

        private PackEntry(final BedrockOwnedSkinPacks.Item item) {
            this.item = item;
        }

        @Override
        public void extractContent(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final boolean hovered, final float partialTick) {
            // Name and creator are cut to the row width minus 4 pixels of padding on each side;
            // the creator is drawn in grey 13 pixels lower.
            int left = BedrockOwnedSkinPacksScreen.this.packs.getRowLeft() + 4;
            int width = BedrockOwnedSkinPacksScreen.this.packs.getRowWidth() - 8;
            graphics.text(BedrockOwnedSkinPacksScreen.this.font, BedrockOwnedSkinPacksScreen.this.font.plainSubstrByWidth(this.item.name(), width), left, getY() + 5, 0xFFFFFFFF);
            graphics.text(BedrockOwnedSkinPacksScreen.this.font, BedrockOwnedSkinPacksScreen.this.font.plainSubstrByWidth(this.item.creator(), width), left, getY() + 18, 0xFFAAAAAA);
        }

        @Override
        public boolean mouseClicked(final MouseButtonEvent click, final boolean doubled) {
            BedrockOwnedSkinPacksScreen.this.packs.setSelected(this);
            if (doubled) BedrockOwnedSkinPacksScreen.this.openSelected();
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(this.item.name());
        }
    }
}
