/*
 * Shows a Minecraft client screen for browsing and editing the signed-in account's Bedrock
 * character slots. The private View value switches it between a slot list, a paged wardrobe grid
 * per category, a height and arm-size editor, a colour palette and a starter picker. Every widget
 * is built in init, and each later state change goes through updateControls, which recomputes
 * visibility, enabled state, labels and footer layout and also starts colour-target loading.
 * Remote work returns CompletableFutures whose results are passed back to the client thread
 * through minecraft.execute. Most of these results are dropped once this screen is no longer
 * current. While saving is set, most edit entry points return early, so in practice only one edit
 * is in flight at a time.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockAppearanceStore;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockLimbSide;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMarketplaceTransactions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockSkinChange;
import com.viaversion.viafabricplus.bedrock.visual.BedrockImageCache;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

import org.jspecify.annotations.NonNull;

public final class BedrockCharacterSlotsScreen extends VFPScreen {

    /**
     * Title shared by the constructors and by renderTitle, which draws it centred near the top of
     * the screen.
     */
    public static final Component TITLE = Component.translatable("screen.viafabricplus.bedrock_character_slots");
    /**
     * Null until the first successful load. While it is null, rendering shows only a loading,
     * failure or sign-in message. Each successful edit replaces it with the wardrobe the service
     * returns.
     */
    private BedrockCharacterProfiles.AccountWardrobe wardrobe;
    /**
     * Pieces of loadedCategory. It is null while they load and after a category switch or wardrobe
     * reload. selectedItem and itemPage index into it.
     */
    private List<BedrockCharacterProfiles.WardrobeItem> items;
    private BedrockCharacterProfiles.Category category = BedrockCharacterProfiles.Category.HAIRS;
    private BedrockLimbSide limbSide = BedrockLimbSide.BOTH;
    /**
     * Indexed by BedrockLimbSide ordinal, so the array length always matches the enum.
     */
    private final Button[] limbSideButtons = new Button[BedrockLimbSide.values().length];
    /**
     * Category that items was fetched for. It is compared with category to skip duplicate loads,
     * and it gates limb resets so they never act on another category's list.
     */
    private BedrockCharacterProfiles.Category loadedCategory;
    /**
     * Encoded preview of the active slot's character. It is null while loading or after a failed
     * preview load, and every draw call checks for null.
     */
    private String activeAvatar;
    /**
     * Counter bumped by each loadAvatar call. A completion writes activeAvatar only if its
     * captured value still equals this counter, so an older, slower response cannot overwrite a
     * newer one.
     */
    private long avatarRequest;
    /**
     * Same stale-response guard as avatarRequest, but for colour loads. It is also bumped with no
     * new request, to cancel a colour load that is still pending.
     */
    private long colorRequest;
    /**
     * Inputs of the last colour-target request. Because updateControls runs loadColors on every
     * change, an equal context means that request is not started again.
     */
    private ColorContext colorContext;
    /**
     * Colour channels the service reported as editable for colorContext. An empty list hides or
     * disables the colour button and keeps the Apply action off.
     */
    private List<BedrockCharacterProfiles.ColorTarget> availableColors = List.of();
    private boolean colorsLoading;
    private View view = View.SLOTS;
    /**
     * View to return to when leaving the colour palette. It also decides which targets loadColors
     * asks for while the palette is open.
     */
    private View colorOrigin = View.SLOTS;
    private BedrockCharacterProfiles.ColorTarget colorTarget = BedrockCharacterProfiles.ColorTarget.SKIN;
    /**
     * One swatch widget per entry of the largest palette. Each is reused for whichever target is
     * shown, and the extra ones are hidden.
     */
    private final List<ColorSwatch> colorSwatches = new ArrayList<>();
    /**
     * Index into palette(). A value below zero means no entry is chosen, and both rendering and
     * applyColor check for that.
     */
    private int selectedColor;
    /**
     * Zero-based index into wardrobe.slots(). Slot numbers and activeSlot are one-based, so
     * comparisons use selectedSlot + 1.
     */
    private int selectedSlot;
    private int selectedItem;
    /**
     * Position 0 to 3 on the emote wheel that equip, remove and equipped checks apply to.
     */
    private int selectedEmoteSlot;
    private int itemPage;
    /**
     * True from refresh until loadWardrobe completes. Most edit buttons are disabled while it is
     * set.
     */
    private boolean loading;
    /**
     * Message from the purchase synchronisation step, drawn above the content. It is null when
     * there is nothing to report.
     */
    private Component purchaseStatus;
    private boolean failed;
    private boolean itemsFailed;
    private boolean itemsLoading;
    /**
     * Set while any edit, selection, purchase or model preparation is in flight. It disables edit
     * buttons, and most edit methods return early while it is set.
     */
    private boolean saving;
    /**
     * Set together with saving during a purchase only, so the wardrobe status line reads
     * "acquiring" instead of "saving".
     */
    private boolean acquiring;
    private boolean acquisitionFailed;
    private boolean selectionFailed;
    private boolean editFailed;
    private boolean modelFailed;
    private boolean liveFailed;
    /**
     * True when the account's active character is the one stored for use in worlds. After an edit
     * to that character it is re-imported, through refreshCharacter.
     */
    private boolean characterSelected;
    /**
     * First press of Delete only arms this flag. Changing slot, view or reloading clears it, so a
     * delete always needs two consecutive presses.
     */
    private boolean confirmDelete;
    /**
     * Fixed at five, matching the five slot buttons that init lays out across the 300-pixel
     * column.
     */
    private final Button[] slotButtons = new Button[5];
    private final Button[] presetButtons = new Button[BedrockCharacterProfiles.Starter.values().length];
    private final Button[] categoryButtons = new Button[BedrockCharacterProfiles.Category.values().length];
    /**
     * Four emote wheel positions. init places them either in a diamond or in a single row.
     */
    private final Button[] emoteSlotButtons = new Button[4];
    private final Button[] heightButtons = new Button[BedrockCharacterProfiles.Height.values().length];
    /**
     * Index 0 sets "slim" and index 1 sets "wide". updateControls relies on this order to disable
     * the size already in use.
     */
    private final Button[] armSizeButtons = new Button[2];
    /**
     * Takes the place of the category button column when that column would run past the footer
     * (see compactCategories).
     */
    private CycleButton<BedrockCharacterProfiles.Category> compactCategory;
    private Button slotsTab;
    private Button wardrobeTab;
    private Button sizeTab;
    private Button previousItem;
    private Button resetLimb;
    private Button nextItem;
    private Button useSlot;
    private Button deleteSlot;
    private Button editPiece;
    private Button previewEmote;
    private Button colorButton;
    private Button colorChannelButton;
    private Button refreshButton;
    private Button presetBackButton;
    /**
     * Created again on each init, so tick must only run after init, which the screen lifecycle
     * ensures.
     */
    private BedrockMinecoinWallet wallet;

    public BedrockCharacterSlotsScreen() {
        super(TITLE, true);
    }

    /**
     * Opens straight on the wardrobe for the given category. The items load once loadWardrobe
     * finishes, because that method calls loadCategory when the view is WARDROBE.
     */
    public BedrockCharacterSlotsScreen(final BedrockCharacterProfiles.Category category) {
        this();
        this.category = category;
        view = View.WARDROBE;
    }

    @Override
    public void tick() {
        super.tick();
        // Forwards the tick so the wallet can update its own state on the client thread.
        wallet.tick();
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize. The wallet and all widgets are rebuilt, while the
        // loaded data fields survive.
        wallet = new BedrockMinecoinWallet(this);
        wallet.buttons().forEach(this::addRenderableWidget);
        // The slot, size and preset views share a 300-pixel column centred on the screen. Tabs are
        // 96 wide with a 102 stride, so three of them span exactly 300.
        final int left = width / 2 - 150;
        final int top = contentTop();
        slotsTab = addRenderableWidget(Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.slots"),
                button -> changeView(View.SLOTS)
        ).bounds(left, top, 96, 20).build());
        wardrobeTab = addRenderableWidget(Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.wardrobe"),
                button -> changeView(View.WARDROBE)
        ).bounds(left + 102, top, 96, 20).build());
        sizeTab = addRenderableWidget(Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.size"),
                button -> changeView(View.SIZE)
        ).bounds(left + 204, top, 96, 20).build());
        // Five buttons 56 wide with a 61 stride span 4 * 61 + 56 = 300 pixels. Picking a slot
        // clears any selection error and pending delete confirmation.
        for (int i = 0; i < 5; i++) {
            final int slot = i;
            slotButtons[i] = addRenderableWidget(Button.builder(
                    Component.translatable("bedrock_character_slots.viafabricplus.slot", i + 1),
                    button -> {
                        selectedSlot = slot;
                        selectionFailed = false;
                        confirmDelete = false;
                        updateControls();
                    }
            ).bounds(left + i * 61, top + 24, 56, 20).build());
        }
        final BedrockCharacterProfiles.Starter[] starters = BedrockCharacterProfiles.Starter.values();
        // Starters fill a three-column grid. For example, index 4 lands in column 4 % 3 = 1 and
        // row 4 / 3 = 1, at x = left + 102 and y = top + 128.
        for (int i = 0; i < starters.length; i++) {
            final BedrockCharacterProfiles.Starter starter = starters[i];
            presetButtons[i] = addRenderableWidget(Button.builder(
                    Component.literal(starter.label()),
                    button -> createCharacter(false, starter)
            ).bounds(left + i % 3 * 102, top + 92 + i / 3 * 36, 96, 26).build());
        }
        final BedrockCharacterProfiles.Category[] categories = BedrockCharacterProfiles.Category.values();
        // One button per category, stacked 19 pixels apart. When they would not fit,
        // updateControls hides them and shows compactCategory instead.
        for (int i = 0; i < categories.length; i++) {
            final BedrockCharacterProfiles.Category option = categories[i];
            categoryButtons[i] = addRenderableWidget(Button.builder(
                    Component.literal(option.label()),
                    button -> selectCategory(option)
            ).bounds(wardrobeLeft(), top + 52 + i * 19, categoryWidth(), 18).build());
        }
        // The same categories as a single cycle button, starting at the current category.
        // updateControls resyncs its value because selectCategory can also be called from the full
        // list.
        compactCategory = addRenderableWidget(CycleButton.builder(
                        (BedrockCharacterProfiles.Category value) -> Component.literal(value.label()), category
                ).withValues(BedrockCharacterProfiles.Category.values())
                .displayOnlyValue()
                .create(wardrobeLeft(), top + 52, categoryWidth(), 20,
                        Component.translatable("bedrock_character_slots.viafabricplus.wardrobe"),
                        (button, value) -> selectCategory(value)
                ));
        // The wheel collapses into one row on short screens. That happens when the details panel
        // is compact or when 60 + 332 would pass height - 30, that is when height < 422.
        final boolean inlineWheel = compactDetails() || contentTop() + 332 > height - 30;
        final int wheelLeft = gridLeft() + gridWidth() + (inlineWheel ? 16 : 22);
        final int wheelTop = limbControlsTop();
        // In a row, each button gets a quarter of the space right of wheelLeft, minus margins, and
        // never more than 32 pixels. The diamond layout uses a fixed 44.
        final int wheelButtonWidth = inlineWheel
                ? Math.min(32, (width - wheelLeft - wardrobeLeft() - 12) / 4)
                : 44;
        // Diamond offsets for wheel positions 1 to 4: top centre, right, bottom centre and left,
        // with the rows 25 pixels apart.
        final int[] wheelX = {52, 104, 52, 0};
        final int[] wheelY = {0, 25, 50, 25};
        for (int i = 0; i < emoteSlotButtons.length; i++) {
            final int slot = i;
            emoteSlotButtons[i] = addRenderableWidget(Button.builder(
                    Component.literal(Integer.toString(i + 1)),
                    button -> {
                        selectedEmoteSlot = slot;
                        updateControls();
                    }
            ).bounds(wheelLeft + (inlineWheel ? i * (wheelButtonWidth + 4) : wheelX[i]),
                    wheelTop + (inlineWheel ? 0 : wheelY[i]), wheelButtonWidth, 20).build());
        }
        // Limb side buttons sit in the same row as the emote wheel. This is possible because
        // updateControls only shows them for ARMS and LEGS and only shows the wheel for EMOTES.
        for (final BedrockLimbSide side : BedrockLimbSide.values()) {
            limbSideButtons[side.ordinal()] = addRenderableWidget(Button.builder(
                    Component.translatable("bedrock_character_slots.viafabricplus.limb_" + side.name().toLowerCase(Locale.ROOT)),
                    button -> {
                        limbSide = side;
                        updateControls();
                    }
            ).bounds(gridLeft() + gridWidth() + 16 + side.ordinal() * (limbButtonWidth() + 4),
                    limbControlsTop(), limbButtonWidth(), 20).build());
        }
        // Height buttons are 70 wide with a 76 stride. Pressing one sends an edit at once; there
        // is no separate Apply step.
        final BedrockCharacterProfiles.Height[] heights = BedrockCharacterProfiles.Height.values();
        for (int i = 0; i < heights.length; i++) {
            final BedrockCharacterProfiles.Height height = heights[i];
            heightButtons[i] = addRenderableWidget(Button.builder(
                    Component.literal(height.label()),
                    button -> changeHeight(height)
            ).bounds(left + i * 76, top + 75, 70, 20).build());
        }
        armSizeButtons[0] = addRenderableWidget(Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.narrow"),
                button -> changeArmSize("slim")
        ).bounds(left, top + 137, 146, 20).build());
        armSizeButtons[1] = addRenderableWidget(Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.wide"),
                button -> changeArmSize("wide")
        ).bounds(left + 154, top + 137, 146, 20).build());
        // Footer buttons are built without bounds. addFooter registers them, and updateControls
        // sets the width and x of whichever are visible.
        previousItem = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.previous"),
                button -> changePage(-1)
        ).build();
        nextItem = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.next"),
                button -> changePage(1)
        ).build();
        useSlot = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.use_slot"),
                button -> useSelectedSlot()
        ).build();
        deleteSlot = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.delete"),
                button -> deleteSelectedSlot()
        ).build();
        editPiece = Button.builder(Component.empty(), button -> changePiece()).build();
        resetLimb = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.default_limb"),
                button -> resetLimb()
        ).build();
        // Reads items.get(selectedItem) when pressed. updateControls enables it only when that
        // item's type is "persona_emote".
        previewEmote = Button.builder(
                Component.translatable("bedrock_emote.viafabricplus.preview"),
                button -> new BedrockEmotePreviewScreen(items.get(selectedItem)).open(this)
        ).build();
        colorButton = Button.builder(Component.empty(), button -> toggleColors()).build();
        // Initial position only. updateColorSwatches moves it up to the palette heading row, where
        // renderColors otherwise draws the slot label.
        colorChannelButton = addRenderableWidget(Button.builder(
                Component.empty(),
                button -> nextColorChannel()
        ).bounds(left + 154, top + 52, 146, 20).build());
        refreshButton = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.refresh"),
                button -> refresh()
        ).build();
        presetBackButton = Button.builder(
                Component.translatable("bedrock_character_slots.viafabricplus.back"),
                button -> changeView(View.SLOTS)
        ).build();
        addFooter(previousItem, nextItem, useSlot, deleteSlot, editPiece, resetLimb, colorButton, refreshButton, presetBackButton, previewEmote);
        // A resize can change pageSize, so the selection is clamped and its page recomputed. For
        // example, item 13 with 6 per page gives page 2.
        if (items != null && !items.isEmpty()) {
            selectedItem = Math.clamp(selectedItem, 0, items.size() - 1);
            itemPage = selectedItem / pageSize();
        }
        // init re-adds widgets on resize, so the old swatches are discarded. The count is the
        // largest palette over all targets, so any target's palette fits.
        colorSwatches.clear();
        int rows = 0;
        for (final BedrockCharacterProfiles.ColorTarget target : BedrockCharacterProfiles.ColorTarget.values()) {
            rows = Math.max(rows, target.palette().size());
        }
        for (int i = 0; i < rows; i++) {
            colorSwatches.add(addRenderableWidget(new ColorSwatch(i)));
        }
        updateControls();
        // Only the first open, or an open after a failed load, contacts the service. Resizing
        // keeps the wardrobe already loaded.
        if (wardrobe == null && !loading) {
            refresh();
        }
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(font, title, width / 2, 32, -1);
    }

    /**
     * Only one content branch is drawn each frame, checked in this order: loading with no data, no
     * data (failure or sign-in), colours, presets, wardrobe, size, and finally the slot summary.
     */
    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        final int left = width / 2 - 150;
        final int top = contentTop() + 52;
        if (purchaseStatus != null) {
            // Drawn 12 pixels above the content in every state, so sync results stay visible
            // during loading.
            graphics.centeredText(font, purchaseStatus, width / 2, contentTop() - 12, 0xFF58A6FF);
        }
        if (loading && wardrobe == null) {
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.loading"),
                    left,
                    top,
                    0xFF58A6FF
            );
            return;
        }
        if (wardrobe == null) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable(failed
                            ? "bedrock_character_slots.viafabricplus.failed"
                            : "bedrock_character_slots.viafabricplus.sign_in"),
                    left,
                    top,
                    300,
                    0xFF58A6FF
            );
            return;
        }
        if (view == View.COLORS) {
            renderColors(graphics, left, contentTop() + 8);
            return;
        }
        if (view == View.PRESETS) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.choose_starter"),
                    left,
                    top,
                    300,
                    0xFF58A6FF
            );
            // Each starter gets a 96 by 10 bar under its grid position. The bar is filled with the
            // starter's skin colour string, with its first character dropped and the rest parsed
            // as hexadecimal.
            for (int i = 0; i < BedrockCharacterProfiles.Starter.values().length; i++) {
                final int x = left + i % 3 * 102;
                final int y = top + 76 + i / 3 * 36;
                graphics.fill(x, y, x + 96, y + 10, (int) Long.parseLong(BedrockCharacterProfiles.Starter.values()[i].skinColor().substring(1), 16));
            }
            if (selectionFailed) {
                graphics.textWithWordWrap(
                        font,
                        Component.translatable("bedrock_character_slots.viafabricplus.select_failed"),
                        left,
                        top + 210,
                        300,
                        0xFF58A6FF
                );
            }
            return;
        }
        if (view == View.WARDROBE) {
            renderWardrobe(graphics, left, top);
            return;
        }
        if (view == View.SIZE) {
            renderSize(graphics, left, top);
            return;
        }
        // Slot summary view. selectedSlot is always a valid index, because only the five slot
        // buttons and loadWardrobe's range-checked active slot assign it.
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        graphics.text(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.selected", slot.number()),
                left,
                top,
                -1
        );
        graphics.text(
                font,
                Component.translatable(slot.occupied()
                        ? "bedrock_character_slots.viafabricplus.saved"
                        : "bedrock_character_slots.viafabricplus.empty"),
                left,
                top + 16,
                -1
        );
        if (slot.occupied()) {
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.pieces", slot.pieceIds().size()),
                    left,
                    top + 32,
                    -1
            );
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.arms", slot.arm()),
                    left,
                    top + 48,
                    -1
            );
        }
        // Only one status line is shown, in this priority: saving, model import failure, live skin
        // failure, selection failure, then the active marker.
        if (saving) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.saving"), left, top + 64, 0xFF58A6FF);
        } else if (modelFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.model_failed"),
                    left,
                    top + 64,
                    300,
                    0xFF58A6FF
            );
        } else if (liveFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.live_failed"),
                    left,
                    top + 64,
                    300,
                    0xFF58A6FF
            );
        } else if (selectionFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.select_failed"),
                    left,
                    top + 64,
                    300,
                    0xFF58A6FF
            );
        } else if (wardrobe.activeSlot() == slot.number()) {
            // A world_active label means the active slot is also the character used in worlds.
            // Otherwise the slot is only active on the account.
            graphics.text(
                    font,
                    Component.translatable(characterSelected
                            ? "bedrock_character_slots.viafabricplus.world_active"
                            : "bedrock_character_slots.viafabricplus.active"),
                    left,
                    top + 64,
                    0xFF58A6FF
            );
        }
        // activeAvatar always belongs to the active slot, so it is drawn only when the selected
        // slot is that slot.
        if (wardrobe.activeSlot() == slot.number() && activeAvatar != null) {
            BedrockImageCache.drawEncoded(graphics, slot.profileHash(), activeAvatar, left + 188, top, 108, 144);
        }
        graphics.textWithWordWrap(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.recipe_notice"),
                left,
                top + 160,
                300,
                0xFF58A6FF
        );
    }

    private int contentTop() {
        return 60;
    }

    /**
     * True when height < 340, the space needed below the tabs for the full-size details panel.
     */
    private boolean compactDetails() {
        return height < contentTop() + 52 + 228;
    }

    /**
     * True when the category list, 19 pixels per entry starting at y = 112, would reach the
     * 30-pixel footer band.
     */
    private boolean compactCategories() {
        return contentTop() + 52 + BedrockCharacterProfiles.Category.values().length * 19 > height - 30;
    }

    /**
     * The wheel and limb row sit at y = 310, or 62 pixels above the bottom when the screen is
     * shorter.
     */
    private int limbControlsTop() {
        return Math.min(contentTop() + 250, height - 30 - 32);
    }

    /**
     * Centres a 1000-pixel wardrobe area and keeps a 12-pixel margin. At width 854, (854 - 1000) /
     * 2 is negative, so it becomes 12.
     */
    private int wardrobeLeft() {
        return Math.max(12, (width - 1000) / 2);
    }

    /**
     * width - 240, clamped to 72..112. At width 854 this gives 112.
     */
    private int categoryWidth() {
        return Math.min(112, Math.max(72, width - 240));
    }

    private int gridLeft() {
        return wardrobeLeft() + categoryWidth() + 8;
    }

    /**
     * Splits the space right of the grid among three side buttons with 4-pixel gaps, each at most
     * 48 wide.
     */
    private int limbButtonWidth() {
        final int available = width - gridLeft() - gridWidth() - 16 - wardrobeLeft();
        return Math.min(48, (available - 8) / 3);
    }

    /**
     * Leaves 272 pixels for the details panel and keeps the grid between 70 and 420 wide. At width
     * 854: gridLeft = 132 and 854 - 132 - 272 = 450, so the grid is 420 wide with six 70-pixel
     * columns.
     */
    private int gridWidth() {
        return Math.max(70, Math.min(420, width - gridLeft() - 272));
    }

    private int gridTop() {
        return contentTop() + 75;
    }

    private int gridColumns() {
        return Math.max(1, gridWidth() / 70);
    }

    /**
     * Columns times the number of 72-pixel rows that fit above the footer, with at least one of
     * each. At height 480: (480 - 30 - 135 - 12) / 72 = 4 rows, so 6 * 4 = 24 items per page.
     */
    private int pageSize() {
        return gridColumns() * Math.max(1, (height - 30 - gridTop() - 12) / 72);
    }

    /**
     * Draws the tile grid for the current page, then a details panel for selectedItem to the right
     * of it. selectedItem may sit on another page, because right-click selection and paging are
     * the only things that move it.
     */
    private void renderWardrobe(final GuiGraphicsExtractor graphics, final int left, final int top) {
        final int gridLeft = gridLeft();
        final int gridTop = gridTop();
        if (items == null) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable(itemsFailed
                            ? "bedrock_character_slots.viafabricplus.items_failed"
                            : "bedrock_character_slots.viafabricplus.items_loading"),
                    gridLeft,
                    top,
                    gridWidth(),
                    0xFF58A6FF
            );
            return;
        }
        if (!compactCategories()) {
            graphics.text(font, Component.literal(category.label() + " (" + items.size() + ")"), gridLeft, top, -1);
        }
        if (items.isEmpty()) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.no_pieces"),
                    gridLeft,
                    gridTop,
                    gridWidth(),
                    0xFF58A6FF
            );
            return;
        }
        final int pageSize = pageSize();
        // Ceiling division. For example, 50 items at 24 per page gives 3 pages.
        final int pages = (items.size() + pageSize - 1) / pageSize;
        graphics.text(font, Component.literal((itemPage + 1) + " / " + pages), gridLeft + gridWidth() - 42, top, 0xFF58A6FF);
        // Draws only the current page. offset is the position within the page, which sets the
        // column and row.
        for (int i = itemPage * pageSize; i < Math.min(items.size(), (itemPage + 1) * pageSize); i++) {
            final BedrockCharacterProfiles.WardrobeItem item = items.get(i);
            final int offset = i - itemPage * pageSize;
            final int x = gridLeft + offset % gridColumns() * 70;
            final int y = gridTop + offset / gridColumns() * 72;
            final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
            // Border priority: selected item white, equipped in the selected slot green, saved
            // anywhere blue, otherwise grey.
            final int border = i == selectedItem
                    ? 0xFFFFFFFF
                    : isEquipped(item, slot)
                    ? 0xFF67C878
                    : isSaved(item)
                    ? 0xFF719ED2
                    : 0xFF646464;
            graphics.fill(x, y, x + 64, y + 64, border);
            graphics.fill(x + 2, y + 2, x + 62, y + 62, 0xFF202428);
            BedrockImageCache.drawRemote(graphics, item.thumbnailUrl(), x + 4, y + 4, 56, 56);
        }
        final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
        final int detailLeft = gridLeft + gridWidth() + 16;
        final int detailWidth = Math.max(120, width - detailLeft - wardrobeLeft());
        final boolean compact = compactDetails();
        // The avatar column appears only for the active slot, in the non-compact layout, once a
        // preview exists and the panel is at least 220 wide.
        final boolean showAvatar = !compact && wardrobe.activeSlot() == selectedSlot + 1
                && activeAvatar != null
                && detailWidth >= 220;
        final int statusLeft = compact ? detailLeft + 40 : detailLeft;
        final int statusTop = top + (compact ? 32 : 152);
        // Status text wraps around the thumbnail in compact mode, and leaves 116 pixels for the
        // avatar when it is shown.
        final int statusWidth = compact ? detailWidth - 40 : showAvatar ? detailWidth - 116 : detailWidth;
        graphics.textWithWordWrap(font, Component.literal(item.name()), detailLeft, top, detailWidth, -1);
        graphics.text(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.item_number", selectedItem + 1, items.size()),
                detailLeft,
                top + (compact ? 16 : 28),
                0xFF58A6FF
        );
        final int thumbnailSize = compact ? 32 : 80;
        BedrockImageCache.drawRemote(graphics, item.thumbnailUrl(), detailLeft, top + (compact ? 32 : 44), thumbnailSize, thumbnailSize);
        if (!compact) {
            // Shows the item type with the "persona_" prefix removed and underscores turned into
            // spaces.
            graphics.textWithWordWrap(
                    font,
                    Component.literal(item.type().replace("persona_", "").replace('_', ' ')),
                    detailLeft + 88,
                    top + 44,
                    Math.max(32, statusWidth - 88),
                    0xFF58A6FF
            );
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.selected", selectedSlot + 1),
                    detailLeft,
                    top + 136,
                    -1
            );
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (saving) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable(acquiring
                            ? "bedrock_character_slots.viafabricplus.acquiring"
                            : "bedrock_character_slots.viafabricplus.saving_piece"),
                    statusLeft,
                    statusTop,
                    statusWidth,
                    0xFF58A6FF
            );
        } else if (acquisitionFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.acquire_failed"),
                    statusLeft,
                    statusTop,
                    statusWidth,
                    0xFF58A6FF
            );
        } else if (editFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.edit_failed"),
                    statusLeft,
                    statusTop,
                    statusWidth,
                    0xFF58A6FF
            );
        } else if (isEquippedHere(item, slot)) {
            // Equipped checks depend on the category. Emotes are compared with the selected wheel
            // position, and limbs with the chosen side.
            final Component status = category == BedrockCharacterProfiles.Category.EMOTES
                    ? Component.translatable("bedrock_character_slots.viafabricplus.emote_equipped", selectedEmoteSlot + 1)
                    : Component.translatable("bedrock_character_slots.viafabricplus.equipped");
            graphics.textWithWordWrap(font, status, statusLeft, statusTop, statusWidth, 0xFF58A6FF);
        } else if (!item.canEquip()) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.piece_locked"),
                    statusLeft,
                    statusTop,
                    statusWidth,
                    0xFF58A6FF
            );
        } else if (isSaved(item)) {
            // Capes always count as saved (see isSaved), so a cape that is neither equipped nor
            // locked always gets the cape_available text.
            graphics.textWithWordWrap(font, Component.translatable(
                    category == BedrockCharacterProfiles.Category.EMOTES
                            ? "bedrock_character_slots.viafabricplus.emote_available"
                            : category == BedrockCharacterProfiles.Category.CAPES
                            ? "bedrock_character_slots.viafabricplus.cape_available"
                            : "bedrock_character_slots.viafabricplus.saved_piece"
            ), statusLeft, statusTop, statusWidth, 0xFF58A6FF);
        } else {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.piece_available"),
                    statusLeft,
                    statusTop,
                    statusWidth,
                    0xFF58A6FF
            );
        }
        if (showAvatar) {
            BedrockImageCache.drawEncoded(
                    graphics,
                    slot.profileHash(),
                    activeAvatar,
                    detailLeft + detailWidth - 110,
                    top + 44,
                    108,
                    144
            );
        }
        // Drawn 14 pixels above the first wheel button, so it follows whichever wheel layout init
        // chose.
        if (category == BedrockCharacterProfiles.Category.EMOTES && !compact) {
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.emote_wheel", selectedEmoteSlot + 1),
                    detailLeft,
                    emoteSlotButtons[0].getY() - 14,
                    -1
            );
        }
    }

    /**
     * Height and arm editor for the selected slot. An empty slot only shows the empty label, and
     * the size buttons are disabled for it as well.
     */
    private void renderSize(final GuiGraphicsExtractor graphics, final int left, final int top) {
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (!slot.occupied()) {
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.empty"),
                    left,
                    top,
                    0xFF58A6FF
            );
            return;
        }
        graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.height"), left, top, -1);
        graphics.text(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.selected", slot.number()),
                left + 170,
                top,
                0xFF58A6FF
        );
        graphics.text(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.arm_size"),
                left,
                top + 62,
                -1
        );
        // "?" when the slot's height cannot be read. The height buttons stay disabled in that
        // case, because updateControls needs a known current height.
        final String height = BedrockCharacterProfiles.height(slot)
                .map(BedrockCharacterProfiles.Height::label)
                .orElse("?");
        // Only "slim" and "wide" are recognised. Any other arm value shows "?" and disables both
        // arm buttons.
        final Component armSize = "slim".equals(slot.arm())
                ? Component.translatable("bedrock_character_slots.viafabricplus.narrow")
                : "wide".equals(slot.arm())
                ? Component.translatable("bedrock_character_slots.viafabricplus.wide")
                : Component.literal("?");
        graphics.text(
                font,
                Component.translatable("bedrock_character_slots.viafabricplus.current_size", height, armSize),
                left,
                top + 116,
                0xFF58A6FF
        );
        if (saving) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.saving_piece"), left, top + 138, 0xFF58A6FF);
        } else if (editFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.edit_failed"),
                    left,
                    top + 138,
                    300,
                    0xFF58A6FF
            );
        } else if (slot.occupied() && BedrockCharacterProfiles.height(slot).isEmpty()) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.unknown_height"),
                    left,
                    top + 138,
                    300,
                    0xFF58A6FF
            );
        }
        if (wardrobe.activeSlot() == slot.number() && activeAvatar != null) {
            BedrockImageCache.drawEncoded(graphics, slot.profileHash(), activeAvatar, left + 188, top + 180, 108, 144);
        }
    }

    /**
     * Palette view: heading, an optional slot label, the avatar, and the chosen colour or a prompt
     * below the swatch grid. The swatches themselves are widgets drawn by the base screen.
     */
    private void renderColors(final GuiGraphicsExtractor graphics, final int left, final int top) {
        graphics.text(font, Component.translatable(colorLabel()), left, top, -1);
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        // The channel button and this label share the heading row, so the label appears only when
        // the button is hidden.
        if (!colorChannelButton.visible) {
            graphics.text(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.selected", slot.number()),
                    left + 158,
                    top,
                    0xFF58A6FF
            );
        }
        // The avatar is placed 320 pixels right of the column and drawn only if its right edge
        // (left + 428) stays 10 pixels inside the screen.
        if (wardrobe.activeSlot() == slot.number() && activeAvatar != null && left + 428 <= width - 10) {
            BedrockImageCache.drawEncoded(graphics, slot.profileHash(), activeAvatar, left + 320, top + 18, 108, 144);
        }
        final List<String> colors = palette();
        graphics.text(
                font,
                selectedColor >= 0
                        ? Component.literal(colors.get(selectedColor))
                        : Component.translatable("bedrock_character_slots.viafabricplus.choose_color"),
                left,
                colorGridBottom() + 8,
                0xFF58A6FF
        );
        if (saving) {
            graphics.text(font, Component.translatable("bedrock_character_slots.viafabricplus.saving_piece"), left, colorGridBottom() + 24, 0xFF58A6FF);
        } else if (editFailed) {
            graphics.textWithWordWrap(
                    font,
                    Component.translatable("bedrock_character_slots.viafabricplus.edit_failed"),
                    left,
                    colorGridBottom() + 24,
                    300,
                    0xFF58A6FF
            );
        }
    }

    /**
     * Wardrobe tiles are drawn directly, not as widgets. A right click (button 1) selects the tile
     * under the cursor, and the selection clears edit and purchase errors.
     */
    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        if (view == View.WARDROBE && !saving && items != null && !items.isEmpty() && event.button() == 1) {
            // Integer division truncates toward zero, so points just left of or above the grid
            // would map to cell 0. The explicit >= checks exclude them.
            final int column = ((int) event.x() - gridLeft()) / 70;
            final int row = ((int) event.y() - gridTop()) / 72;
            // The remainder checks leave out the gaps between 64-pixel tiles. For example, x =
            // gridLeft + 130 gives column 1 with remainder 60 (inside), while gridLeft + 135 gives
            // remainder 65 (in the gap).
            if (event.x() >= gridLeft()
                    && event.y() >= gridTop()
                    && column >= 0
                    && column < gridColumns()
                    && row >= 0
                    && row < pageSize() / gridColumns()
                    && (int) event.x() - gridLeft() - column * 70 < 64
                    && (int) event.y() - gridTop() - row * 72 < 64) {
                // Index on the current page. The last page may be only partly filled, so the size
                // check drops clicks on empty cells.
                final int index = itemPage * pageSize() + row * gridColumns() + column;
                if (index < items.size()) {
                    selectedItem = index;
                    editFailed = false;
                    acquisitionFailed = false;
                    updateControls();
                    return true;
                }
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    private int colorGridTop() {
        return contentTop() + 32;
    }

    /**
     * Swatches sit six to a row, with a row height between 8 and 30 fitted to the screen. For 18
     * colours at height 480: (480 - 30 - 92 - 32) / 3 - 4 = 104, which is capped to 30.
     */
    private int colorRowHeight() {
        final int rows = Math.max(1, (palette().size() + 5) / 6);
        return Math.max(8, Math.min(30, (height - 30 - colorGridTop() - 32) / rows - 4));
    }

    /**
     * Bottom edge of the swatch grid without the trailing gap. In the example above, 92 + 3 * (30
     * + 4) - 4 = 190.
     */
    private int colorGridBottom() {
        return colorGridTop() + ((palette().size() + 5) / 6) * (colorRowHeight() + 4) - 4;
    }

    /**
     * Repositions and relabels the shared swatches for the current target. Each swatch's message
     * holds its colour string, which extractContents parses for the fill and the tooltip displays.
     */
    private void updateColorSwatches() {
        final List<String> colors = palette();
        final int rowHeight = colorRowHeight();
        for (final ColorSwatch swatch : colorSwatches) {
            // Swatches beyond the current palette are hidden but keep their old bounds and
            // message.
            swatch.visible = view == View.COLORS && wardrobe != null && swatch.index < colors.size();
            swatch.active = !saving && !loading;
            if (swatch.index < colors.size()) {
                swatch.setRectangle(42, rowHeight, width / 2 - 150 + swatch.index % 6 * 48, colorGridTop() + swatch.index / 6 * (rowHeight + 4));
                swatch.setMessage(Component.literal(colors.get(swatch.index)));
                swatch.setTooltip(Tooltip.create(swatch.getMessage()));
            }
        }
        colorChannelButton.setY(contentTop() + 8);
    }

    private List<String> palette() {
        return colorTarget.palette();
    }

    private String colorLabel() {
        return colorLabel(colorTarget);
    }

    private static String colorLabel(final BedrockCharacterProfiles.ColorTarget target) {
        return switch (target) {
            case SKIN -> "bedrock_character_slots.viafabricplus.skin_tone";
            case HAIR -> "bedrock_character_slots.viafabricplus.hair_color";
            case FACIAL_HAIR -> "bedrock_character_slots.viafabricplus.facial_hair_color";
            case IRIS -> "bedrock_character_slots.viafabricplus.iris_color";
            case EYEBROWS -> "bedrock_character_slots.viafabricplus.eyebrow_color";
            case SCLERA -> "bedrock_character_slots.viafabricplus.sclera_color";
            case MOUTH -> "bedrock_character_slots.viafabricplus.mouth_color";
        };
    }

    /**
     * Cycles through the loaded targets. If the current target is not in the list, indexOf returns
     * -1 and the cycle lands on index 0. The swatch selection is then set to the new target's
     * current colour.
     */
    private void nextColorChannel() {
        final List<BedrockCharacterProfiles.ColorTarget> targets = availableColors;
        if (targets.size() < 2) {
            return;
        }
        colorTarget = targets.get((targets.indexOf(colorTarget) + 1) % targets.size());
        selectedColor = colorTarget.paletteIndex(currentColor());
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
    }

    private boolean isEquipped(
            final BedrockCharacterProfiles.WardrobeItem item,
            final BedrockCharacterProfiles.Slot slot
    ) {
        // True when any piece id stored in the slot matches the item.
        return slot.pieceIds().stream().anyMatch(item::matches);
    }

    /**
     * Used for border colours and status. Capes always count as saved, as do pieces present in any
     * slot or among preset pieces.
     */
    private boolean isSaved(final BedrockCharacterProfiles.WardrobeItem item) {
        return wardrobe.slots().stream().anyMatch(slot -> isEquipped(item, slot))
                || BedrockCharacterProfiles.hasPresetPiece(item)
                || category == BedrockCharacterProfiles.Category.CAPES;
    }

    /**
     * Decides whether the main action removes rather than adds. Emotes look only at the selected
     * wheel position, arms and legs at the chosen side, and everything else at any matching piece.
     */
    private boolean isEquippedHere(
            final BedrockCharacterProfiles.WardrobeItem item,
            final BedrockCharacterProfiles.Slot slot
    ) {
        return category == BedrockCharacterProfiles.Category.EMOTES
                ? item.matches(BedrockCharacterProfiles.emoteIds(slot, items).get(selectedEmoteSlot))
                : isLimbCategory()
                ? BedrockCharacterProfiles.limbEquipped(slot, item, limbSide)
                : isEquipped(item, slot);
    }

    private boolean isLimbCategory() {
        return category == BedrockCharacterProfiles.Category.ARMS
                || category == BedrockCharacterProfiles.Category.LEGS;
    }

    /**
     * Any view change cancels a pending delete. Entering the wardrobe starts an item load, which
     * loadCategory skips if items for this category are already present.
     */
    private void changeView(final View next) {
        view = next;
        confirmDelete = false;
        updateControls();
        if (next == View.WARDROBE) {
            loadCategory();
        }
    }

    /**
     * Opening the palette remembers the current view as colorOrigin and starts at the first
     * available target. Closing returns to that view. It does nothing when no targets are
     * available.
     */
    private void toggleColors() {
        if (view == View.COLORS) {
            view = colorOrigin;
        } else {
            if (availableColors.isEmpty()) {
                return;
            }
            colorOrigin = view;
            colorTarget = availableColors.getFirst();
            selectedColor = colorTarget.paletteIndex(currentColor());
            editFailed = false;
            acquisitionFailed = false;
            view = View.COLORS;
        }
        updateControls();
    }

    private String currentColor() {
        return currentColor(colorTarget);
    }

    /**
     * Returns "" when nothing can be read; paletteIndex is then given "". Skin colour comes from
     * the slot itself. Other channels come from the "col" array of the universalApp entry whose id
     * matches the selected item, at the target's channel index.
     */
    private String currentColor(final BedrockCharacterProfiles.ColorTarget target) {
        if (wardrobe == null) {
            return "";
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (target == BedrockCharacterProfiles.ColorTarget.SKIN) {
            return slot.skinColor();
        }
        if (items == null || items.isEmpty()) {
            return "";
        }
        final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
        final JsonObject collection = slot.profile().getAsJsonObject("personaCollection");
        if (collection == null || !collection.has("universalApp")) {
            return "";
        }
        // Entries that are not objects, or that have no id or too few colours, are skipped. The
        // first match wins.
        for (final JsonElement element : collection.getAsJsonArray("universalApp")) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject piece = element.getAsJsonObject();
            if (piece.has("id") && item.matches(piece.get("id").getAsString())
                    && piece.has("col") && piece.getAsJsonArray("col").size() > target.channel()) {
                return piece.getAsJsonArray("col").get(target.channel()).getAsString();
            }
        }
        return "";
    }

    /**
     * Choosing the current category again does nothing. Otherwise side, selection, page and errors
     * are reset, and items is set to null so the grid shows the loading text until loadCategory
     * finishes.
     */
    private void selectCategory(final BedrockCharacterProfiles.Category category) {
        if (this.category == category) {
            return;
        }
        this.category = category;
        limbSide = BedrockLimbSide.BOTH;
        selectedItem = 0;
        itemPage = 0;
        items = null;
        itemsFailed = false;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        loadCategory();
    }

    /**
     * The itemsLoading guard allows only one item request at a time. A category change made during
     * the request is handled when the request finishes.
     */
    private void loadCategory() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null
                || wardrobe == null
                || itemsLoading
                || loadedCategory == category && items != null) {
            return;
        }
        // Captured so the completion can tell whether the user switched category while the request
        // ran.
        final BedrockCharacterProfiles.Category requested = category;
        itemsLoading = true;
        itemsFailed = false;
        BedrockCharacterProfiles.loadItems(account, requested)
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    // Cleared before the screen check so that the retry below is not blocked by
                    // the guard.
                    itemsLoading = false;
                    if (minecraft.gui.screen() != this) {
                        return;
                    }
                    // The result belongs to an earlier category. It is discarded and a load for
                    // the current one starts, since the guard blocked any request made in the
                    // meantime.
                    if (category != requested) {
                        loadCategory();
                        return;
                    }
                    if (error != null) {
                        itemsFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock wardrobe items", error);
                    } else {
                        items = loaded;
                        loadedCategory = requested;
                        // Keeps the selection inside the new list. An empty list gives 0, and the
                        // render and edit paths check isEmpty before using it.
                        selectedItem = Math.min(selectedItem, Math.max(0, loaded.size() - 1));
                    }
                    updateControls();
                }));
    }

    /**
     * Clears the old preview first, so a changed active slot never shows the previous character
     * while the new image loads.
     */
    private void loadAvatar(final BedrockAuthManager account) {
        activeAvatar = null;
        final long request = ++avatarRequest;
        BedrockCharacterProfiles.loadActiveAvatar(account)
                .whenComplete((encoded, error) -> minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this || avatarRequest != request) {
                        return;
                    }
                    if (error != null) {
                        ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character preview", error);
                    } else {
                        activeAvatar = encoded;
                    }
                }));
    }

    /**
     * Works out which colour channels the current selection allows and starts loading them. From
     * the slot list only SKIN is offered. From the wardrobe the category's targets are offered
     * only if the selected item is equipped in the slot. Any other case offers none.
     */
    private void loadColors() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        final View origin = view == View.COLORS ? colorOrigin : view;
        final BedrockCharacterProfiles.Slot slot = wardrobe == null
                ? null
                : wardrobe.slots().get(selectedSlot);
        final BedrockCharacterProfiles.WardrobeItem item = items == null || items.isEmpty()
                ? null
                : items.get(selectedItem);
        final List<BedrockCharacterProfiles.ColorTarget> targets = origin == View.SLOTS
                ? List.of(BedrockCharacterProfiles.ColorTarget.SKIN)
                : origin == View.WARDROBE && item != null && slot != null && isEquipped(item, slot)
                ? category.colorTargets()
                : List.of();
        // When colours do not apply, the cached state is cleared and colorRequest is bumped, so a
        // request still pending is ignored when it completes.
        if (account == null || loading || slot == null || !slot.occupied() || targets.isEmpty()) {
            colorContext = null;
            availableColors = List.of();
            colorsLoading = false;
            ++colorRequest;
            return;
        }
        // Slot-level requests use "" as the piece id. Any change in account, slot profile, piece
        // or target list produces a different record, which triggers a new load.
        final ColorContext context = new ColorContext(
                account,
                slot.profileHash(),
                origin == View.SLOTS ? "" : item.packId(),
                targets
        );
        if (context.equals(colorContext)) {
            return;
        }
        colorContext = context;
        availableColors = List.of();
        colorsLoading = true;
        final long request = ++colorRequest;
        BedrockCharacterProfiles.loadColorTargets(
                account,
                slot,
                targets,
                origin == View.SLOTS ? List.of() : items
        ).whenComplete((loaded, error) -> minecraft.execute(() -> {
            // The stale check comes first, so a newer request in flight keeps colorsLoading set.
            if (request != colorRequest) {
                return;
            }
            colorsLoading = false;
            // Clearing colorContext means the next updateControls on a current screen asks again
            // instead of reusing an empty result.
            if (minecraft.gui.screen() != this || ViaFabricPlusBedrock.impl().account().get() != account) {
                colorContext = null;
                return;
            }
            if (error != null) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character colors", error);
            } else {
                availableColors = loaded;
            }
            updateControls();
        }));
    }

    /**
     * Pages wrap around: floorMod sends page -1 to the last page. The selection moves to the first
     * item of the new page. For example, 50 items at 24 per page: stepping back from page 0 gives
     * page 2 and item 48.
     */
    private void changePage(final int offset) {
        if (items == null || items.isEmpty()) {
            return;
        }
        final int pages = (items.size() + pageSize() - 1) / pageSize();
        itemPage = Math.floorMod(itemPage + offset, pages);
        selectedItem = Math.min(itemPage * pageSize(), items.size() - 1);
        updateControls();
    }

    /**
     * Central refresh for all derived widget state. It must run after every change to view,
     * selection, flags or loaded data. loadColors runs first so colorsLoading and availableColors
     * are current before the colour buttons read them.
     */
    private void updateControls() {
        loadColors();
        updateColorSwatches();
        refreshButton.active = !loading && !saving && ViaFabricPlusBedrock.impl().account().get() != null;
        // Side buttons other than BOTH work only for limb categories where the selected piece
        // supports per-side edits, or where a per-limb reset is possible.
        final boolean canEditSides = isLimbCategory()
                && wardrobe != null
                && items != null
                && !items.isEmpty()
                && (BedrockCharacterProfiles.canEditLimbSides(wardrobe, wardrobe.slots().get(selectedSlot), items, items.get(selectedItem))
                || BedrockCharacterProfiles.canResetLimb(
                wardrobe.slots().get(selectedSlot),
                category,
                items,
                BedrockLimbSide.BOTH
        ));
        // Falls back to BOTH so an edit never targets a side the selected piece cannot use.
        if (isLimbCategory() && !canEditSides) {
            limbSide = BedrockLimbSide.BOTH;
        }
        slotsTab.visible = view != View.COLORS && view != View.PRESETS;
        wardrobeTab.visible = view != View.COLORS && view != View.PRESETS;
        sizeTab.visible = view != View.COLORS && view != View.PRESETS;
        slotsTab.active = view != View.SLOTS;
        wardrobeTab.active = view != View.WARDROBE;
        sizeTab.active = view != View.SIZE;
        for (final Button button : slotButtons) {
            button.visible = view != View.COLORS && view != View.PRESETS;
        }
        for (final Button button : presetButtons) {
            button.visible = view == View.PRESETS;
            button.active = !saving;
        }
        for (int i = 0; i < categoryButtons.length; i++) {
            categoryButtons[i].visible = view == View.WARDROBE && !compactCategories();
            // The button for the current category is disabled, which marks it as selected.
            categoryButtons[i].active = category != BedrockCharacterProfiles.Category.values()[i];
        }
        compactCategory.visible = view == View.WARDROBE && compactCategories();
        compactCategory.active = !saving;
        // Keeps the compact cycle button in step when the category changed through a full-list
        // button or the constructor.
        compactCategory.setValue(category);
        for (int i = 0; i < emoteSlotButtons.length; i++) {
            emoteSlotButtons[i].visible = view == View.WARDROBE && category == BedrockCharacterProfiles.Category.EMOTES;
            emoteSlotButtons[i].active = !saving && i != selectedEmoteSlot;
        }
        for (final BedrockLimbSide side : BedrockLimbSide.values()) {
            final Button button = limbSideButtons[side.ordinal()];
            button.visible = view == View.WARDROBE && isLimbCategory();
            // BOTH is always offered unless it is already chosen. The single sides need
            // canEditSides.
            button.active = !saving && side != limbSide && (side == BedrockLimbSide.BOTH || canEditSides);
        }
        final BedrockCharacterProfiles.Slot sizeSlot = wardrobe == null ? null : wardrobe.slots().get(selectedSlot);
        final BedrockCharacterProfiles.Height currentHeight = sizeSlot == null
                ? null
                : BedrockCharacterProfiles.height(sizeSlot).orElse(null);
        for (int i = 0; i < heightButtons.length; i++) {
            heightButtons[i].visible = view == View.SIZE;
            // Heights can be changed only for an occupied slot whose current height is known, and
            // the current height's button stays disabled.
            heightButtons[i].active = !saving
                    && !loading
                    && sizeSlot != null
                    && sizeSlot.occupied()
                    && currentHeight != null
                    && currentHeight != BedrockCharacterProfiles.Height.values()[i];
        }
        for (int i = 0; i < armSizeButtons.length; i++) {
            armSizeButtons[i].visible = view == View.SIZE;
            // Index 0 maps to "slim" and index 1 to "wide". The arm size already in use is
            // disabled, as are both buttons when the stored value is neither.
            armSizeButtons[i].active = !saving
                    && !loading
                    && sizeSlot != null
                    && sizeSlot.occupied()
                    && ("wide".equals(sizeSlot.arm()) || "slim".equals(sizeSlot.arm()))
                    && !sizeSlot.arm().equals(i == 0 ? "slim" : "wide");
        }
        previewEmote.visible = view == View.WARDROBE && category == BedrockCharacterProfiles.Category.EMOTES;
        previewEmote.active = items != null
                && !items.isEmpty()
                && "persona_emote".equals(items.get(selectedItem).type());
        previousItem.visible = view == View.WARDROBE;
        nextItem.visible = view == View.WARDROBE;
        useSlot.visible = view == View.SLOTS;
        deleteSlot.visible = view == View.SLOTS;
        editPiece.visible = view == View.WARDROBE || view == View.COLORS;
        resetLimb.visible = view == View.WARDROBE && isLimbCategory();
        resetLimb.active = !saving
                && !loading
                && !itemsLoading
                && wardrobe != null
                && items != null
                && loadedCategory == category
                && BedrockCharacterProfiles.canResetLimb(
                wardrobe.slots().get(selectedSlot),
                category,
                items,
                limbSide
        );
        // In the slot and wardrobe views the colour button stays visible while targets load or
        // once some exist. In the palette it serves as the Back button.
        colorButton.visible = view == View.COLORS || (colorsLoading || !availableColors.isEmpty()) && (view == View.SLOTS || view == View.WARDROBE);
        colorChannelButton.visible = view == View.COLORS && colorOrigin == View.WARDROBE && availableColors.size() > 1;
        colorChannelButton.setMessage(Component.translatable(colorLabel()));
        refreshButton.visible = view != View.COLORS && view != View.PRESETS;
        presetBackButton.visible = view == View.PRESETS;
        presetBackButton.active = !saving;
        // Outside the palette the label names the first colour target of the category, or of skin
        // in the slot view.
        colorButton.setMessage(Component.translatable(view == View.COLORS
                ? "bedrock_character_slots.viafabricplus.back"
                : view == View.SLOTS
                ? "bedrock_character_slots.viafabricplus.skin_tone"
                : category.colorTargets().isEmpty()
                ? "bedrock_character_slots.viafabricplus.choose_color"
                : colorLabel(category.colorTargets().getFirst())));
        // Opening the palette needs an occupied slot and loaded targets. In the wardrobe it also
        // needs the selected item equipped in the slot, matching the condition in loadColors.
        colorButton.active = !saving
                && !loading
                && (view == View.COLORS || !availableColors.isEmpty()
                && wardrobe != null
                && wardrobe.slots().get(selectedSlot).occupied()
                && (view == View.SLOTS
                || view == View.WARDROBE
                && !category.colorTargets().isEmpty()
                && items != null
                && !items.isEmpty()
                && isEquipped(items.get(selectedItem), wardrobe.slots().get(selectedSlot))));
        final boolean activeSlot = wardrobe != null && wardrobe.activeSlot() == selectedSlot + 1;
        final boolean occupied = wardrobe != null && wardrobe.slots().get(selectedSlot).occupied();
        // An empty slot offers Create (the starter picker). The active slot offers "use in worlds"
        // until its character is imported. Any other slot offers Use.
        useSlot.setMessage(Component.translatable(!occupied
                ? "bedrock_character_slots.viafabricplus.create"
                : activeSlot
                ? characterSelected
                ? "bedrock_character_slots.viafabricplus.world_active"
                : "bedrock_character_slots.viafabricplus.use_in_worlds"
                : "bedrock_character_slots.viafabricplus.use_slot"));
        // The button is disabled only for the active slot once its character is already in use in
        // worlds.
        useSlot.active = wardrobe != null && !saving && !loading && (!occupied || !activeSlot || !characterSelected);
        // For an empty slot this button copies the active character. Otherwise it shows Delete,
        // then asks for confirmation.
        deleteSlot.setMessage(Component.translatable(!occupied
                ? "bedrock_character_slots.viafabricplus.copy_active"
                : confirmDelete
                ? "bedrock_character_slots.viafabricplus.confirm_delete"
                : "bedrock_character_slots.viafabricplus.delete"));
        // Deleting needs at least two occupied slots, so the last character cannot be removed.
        // Copying needs an occupied active slot to copy from.
        deleteSlot.active = wardrobe != null
                && !saving
                && !loading
                && (occupied
                ? wardrobe.slots().stream().filter(BedrockCharacterProfiles.Slot::occupied).count() > 1
                : wardrobe.activeSlot() > 0 && wardrobe.slots().get(wardrobe.activeSlot() - 1).occupied());
        // Paging is enabled only when the items do not fit on one page.
        final boolean hasPages = items != null && items.size() > pageSize();
        previousItem.active = hasPages;
        nextItem.active = hasPages;
        if (view == View.COLORS) {
            editPiece.setMessage(Component.translatable("bedrock_character_slots.viafabricplus.apply_color"));
            // Apply stays disabled until a different colour from the current one is chosen for a
            // target the service allows.
            editPiece.active = !saving
                    && !loading
                    && selectedColor >= 0
                    && availableColors.contains(colorTarget)
                    && (colorTarget == BedrockCharacterProfiles.ColorTarget.SKIN || items != null)
                    && selectedColor != colorTarget.paletteIndex(currentColor());
        } else if (view == View.WARDROBE && wardrobe != null && items != null && !items.isEmpty()) {
            final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
            final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
            final boolean equipped = isEquippedHere(item, slot);
            // A locked item that is not equipped shows Get when free, or Buy with its price.
            editPiece.setMessage(!equipped && !item.canEquip()
                    ? Component.translatable(item.price() == 0
                    ? "bedrock_character_slots.viafabricplus.get"
                    : "bedrock_character_slots.viafabricplus.buy", item.price())
                    : Component.translatable(pieceActionLabel(equipped)));
            // A locked item with a negative price leaves the button disabled. Equipping or
            // removing always needs an occupied slot.
            editPiece.active = !saving && !loading && slot.occupied() && (equipped || item.canEquip() || item.price() >= 0);
        } else {
            editPiece.active = false;
        }
        // Visible footer buttons are centred in one row, each at most 120 wide with 4-pixel gaps.
        // At width 854 with five buttons: (854 - 24 - 16) / 5 = 162, capped to 120, starting at x
        // = (854 - 600 - 16) / 2 = 119. Every view shows at least one footer button, so the
        // division always has a non-zero count.
        final List<Button> footer = List.of(
                        previousItem, nextItem, useSlot, deleteSlot, editPiece,
                        resetLimb, colorButton, refreshButton, presetBackButton, previewEmote
                ).stream()
                .filter(button -> button.visible)
                .toList();
        final int buttonWidth = Math.min(120, (width - 24 - 4 * (footer.size() - 1)) / footer.size());
        int x = (width - footer.size() * buttonWidth - 4 * (footer.size() - 1)) / 2;
        for (final Button button : footer) {
            button.setWidth(buttonWidth);
            button.setX(x);
            x += buttonWidth + 4;
        }
    }

    /**
     * Action label keys for the main wardrobe button. Only EMOTES and CAPES have their own
     * wording.
     */
    private String pieceActionLabel(final boolean equipped) {
        return switch (category) {
            case EMOTES -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_emote"
                    : "bedrock_character_slots.viafabricplus.use_emote";
            case CAPES -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_cape"
                    : "bedrock_character_slots.viafabricplus.use_cape";
            default -> equipped
                    ? "bedrock_character_slots.viafabricplus.remove_piece"
                    : "bedrock_character_slots.viafabricplus.use_piece";
        };
    }

    /**
     * Sends the arm-size edit for the selected slot and hands the pending result to
     * saveCharacterEdit, which owns the saving state.
     */
    private void changeArmSize(final String armSize) {
        if (wardrobe == null || saving) {
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null) {
            return;
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.changeArmSize(
                account,
                slot.number(),
                slot.profileHash(),
                armSize
        ));
    }

    /**
     * Same flow as changeArmSize, but for the slot's height.
     */
    private void changeHeight(final BedrockCharacterProfiles.Height height) {
        if (wardrobe == null || saving) {
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null) {
            return;
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.changeHeight(
                account,
                slot.number(),
                slot.profileHash(),
                height
        ));
    }

    /**
     * Main footer action. In the palette it applies the colour. In the wardrobe it removes the
     * piece if equipped here, equips it if allowed, and otherwise acquires it. A priced item first
     * goes through a confirmation screen; a free one is acquired directly.
     */
    private void changePiece() {
        if (view == View.COLORS) {
            applyColor();
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || items == null || items.isEmpty() || saving) {
            return;
        }
        final BedrockCharacterProfiles.WardrobeItem item = items.get(selectedItem);
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        final boolean remove = isEquippedHere(item, slot);
        if (remove || item.canEquip()) {
            // Each category family has its own service call. Emotes also pass the wheel position
            // and limbs the chosen side, and every call returns the updated wardrobe.
            final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation = category == BedrockCharacterProfiles.Category.EMOTES
                    ? BedrockCharacterProfiles.changeEmote(
                    account, slot.number(), slot.profileHash(), items, item, selectedEmoteSlot, remove
            )
                    : category == BedrockCharacterProfiles.Category.CAPES
                    ? BedrockCharacterProfiles.changeCape(account, slot.number(), slot.profileHash(), items, item, remove)
                    : isLimbCategory()
                    ? BedrockCharacterProfiles.changeLimb(
                    account, slot.number(), slot.profileHash(), items, item, limbSide, remove
            )
                    : BedrockCharacterProfiles.changePiece(account, slot.number(), slot.profileHash(), items, item, remove);
            saveCharacterEdit(account, slot, operation);
        } else if (item.price() > 0) {
            // The confirmation screen reopens this screen before acquiring. acquireItem checks
            // again that the account has not changed while the dialog was open.
            VFPScreen.setScreen(new ConfirmScreen(
                    confirmed -> {
                        VFPScreen.setScreen(this);
                        if (confirmed) {
                            acquireItem(account, category, item);
                        }
                    },
                    Component.translatable("bedrock_character_slots.viafabricplus.buy_confirm", item.name()),
                    Component.translatable("bedrock_character_slots.viafabricplus.buy_explanation", item.price())
            ));
        } else if (item.price() == 0) {
            acquireItem(account, category, item);
        }
    }

    /**
     * Its guards match resetLimb.active, including loadedCategory == category, so the reset is
     * computed against items of the category being shown.
     */
    private void resetLimb() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null
                || wardrobe == null
                || items == null
                || saving
                || loading
                || itemsLoading
                || loadedCategory != category) {
            return;
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        if (!BedrockCharacterProfiles.canResetLimb(slot, category, items, limbSide)) {
            return;
        }
        saveCharacterEdit(account, slot, BedrockCharacterProfiles.resetLimb(
                account,
                slot.number(),
                slot.profileHash(),
                category,
                items,
                limbSide
        ));
    }

    /**
     * Shared completion for piece, size and limb edits. On success the whole wardrobe is replaced.
     * If the edited slot is active, its preview reloads; if its character is also used in worlds,
     * refreshCharacter re-imports it.
     */
    private void saveCharacterEdit(
            final BedrockAuthManager account,
            final BedrockCharacterProfiles.Slot slot,
            final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation
    ) {
        // Set before waiting so the buttons disable at once and a second edit cannot start.
        saving = true;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        operation.whenComplete((loaded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) {
                return;
            }
            saving = false;
            if (error != null) {
                editFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not edit Bedrock character piece", error);
            } else {
                wardrobe = loaded;
                if (loaded.activeSlot() == slot.number()) {
                    loadAvatar(account);
                    if (characterSelected) {
                        refreshCharacter(account);
                        // prepareCharacter keeps saving set and calls updateControls itself, so
                        // returning here leaves the buttons disabled until the re-import ends.
                        return;
                    }
                }
            }
            updateControls();
        }));
    }

    /**
     * The purchase flow. On success, loaded is the refreshed item list for the captured category.
     * The wallet is refreshed whatever the result, so the balance reflects any charge.
     */
    private void acquireItem(
            final BedrockAuthManager account,
            final BedrockCharacterProfiles.Category category,
            final BedrockCharacterProfiles.WardrobeItem item
    ) {
        if (saving || loading || ViaFabricPlusBedrock.impl().account().get() != account) {
            return;
        }
        saving = true;
        acquiring = true;
        acquisitionFailed = false;
        editFailed = false;
        updateControls();
        BedrockMarketplaceTransactions.acquire(account, category, item).whenComplete((loaded, error) ->
                minecraft.execute(() -> {
                    saving = false;
                    acquiring = false;
                    wallet.refresh();
                    if (ViaFabricPlusBedrock.impl().account().get() != account) {
                        return;
                    }
                    if (error != null) {
                        acquisitionFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not acquire Bedrock wardrobe item", error);
                    } else if (this.category == category) {
                        items = loaded;
                        loadedCategory = category;
                        for (int i = 0; i < loaded.size(); i++) {
                            if (loaded.get(i).id().equals(item.id())) {
                                selectedItem = i;
                                itemPage = i / pageSize();
                                break;
                            }
                        }
                    }
                    if (minecraft.gui.screen() == this) {
                        updateControls();
                    }
                }));
    }

    /**
     * Applies the chosen palette entry to colorTarget on the selected slot. The skin channel is
     * sent with an empty item list, and other channels with the loaded items.
     */
    private void applyColor() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null
                || wardrobe == null
                || saving
                || selectedColor < 0
                || !availableColors.contains(colorTarget)) {
            return;
        }
        final BedrockCharacterProfiles.Slot slot = wardrobe.slots().get(selectedSlot);
        saving = true;
        editFailed = false;
        acquisitionFailed = false;
        updateControls();
        BedrockCharacterProfiles.changeColor(
                account,
                slot.number(),
                slot.profileHash(),
                colorTarget,
                palette().get(selectedColor),
                colorTarget == BedrockCharacterProfiles.ColorTarget.SKIN ? List.of() : items
        ).whenComplete((loaded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) {
                return;
            }
            saving = false;
            if (error != null) {
                editFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not change Bedrock character color", error);
            } else {
                wardrobe = loaded;
                if (loaded.activeSlot() == slot.number()) {
                    loadAvatar(account);
                    if (characterSelected) {
                        refreshCharacter(account);
                        return;
                    }
                }
            }
            updateControls();
        }));
    }

    /**
     * Makes the selected slot active on the account (slot numbers are one-based). If the account
     * character is used in worlds, saving stays set while refreshCharacter imports the new one.
     */
    private void selectSlot() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) {
            return;
        }
        final int slotNumber = selectedSlot + 1;
        saving = true;
        selectionFailed = false;
        updateControls();
        BedrockCharacterProfiles.selectSlot(account, slotNumber).whenComplete((loaded, error) ->
                minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this) {
                        return;
                    }
                    if (error != null) {
                        saving = false;
                        selectionFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not select Bedrock character slot", error);
                    } else {
                        wardrobe = loaded;
                        loadAvatar(account);
                        if (characterSelected) {
                            refreshCharacter(account);
                            return;
                        }
                        saving = false;
                    }
                    updateControls();
                }));
    }

    /**
     * Empty slot: open the starter picker. Active slot: import its character for use in worlds.
     * Any other slot: make it the active one.
     */
    private void useSelectedSlot() {
        if (wardrobe != null && !wardrobe.slots().get(selectedSlot).occupied()) {
            changeView(View.PRESETS);
            return;
        }
        if (wardrobe != null && wardrobe.activeSlot() == selectedSlot + 1) {
            final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
            if (account != null) {
                prepareCharacter(account);
            }
        } else {
            selectSlot();
        }
    }

    /**
     * Fills the selected slot either with a copy of the active character (starter is then unused
     * and may be null) or with a starter. On success the slot view is shown again.
     */
    private void createCharacter(final boolean copyActive, final BedrockCharacterProfiles.Starter starter) {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) {
            return;
        }
        final BedrockCharacterProfiles.Slot target = wardrobe.slots().get(selectedSlot);
        saving = true;
        selectionFailed = false;
        updateControls();
        final CompletableFuture<BedrockCharacterProfiles.AccountWardrobe> operation = copyActive
                ? BedrockCharacterProfiles.copyActiveToSlot(account, target.number(), target.profileHash())
                : BedrockCharacterProfiles.createStarterCharacter(
                account,
                target.number(),
                target.profileHash(),
                starter
        );
        operation.whenComplete((loaded, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this) {
                return;
            }
            if (error != null) {
                saving = false;
                selectionFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not create Bedrock character", error);
            } else {
                wardrobe = loaded;
                view = View.SLOTS;
                loadAvatar(account);
                if (characterSelected) {
                    refreshCharacter(account);
                    return;
                }
                saving = false;
            }
            updateControls();
        }));
    }

    /**
     * Empty slots copy the active character instead. Occupied slots need a second press to delete.
     * Only deleting the active slot reloads the preview and re-imports the world character.
     */
    private void deleteSelectedSlot() {
        if (wardrobe != null && !wardrobe.slots().get(selectedSlot).occupied()) {
            createCharacter(true, null);
            return;
        }
        if (!confirmDelete) {
            confirmDelete = true;
            updateControls();
            return;
        }
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || wardrobe == null || saving) {
            return;
        }
        final BedrockCharacterProfiles.Slot target = wardrobe.slots().get(selectedSlot);
        final boolean deletingActive = wardrobe.activeSlot() == target.number();
        confirmDelete = false;
        saving = true;
        selectionFailed = false;
        updateControls();
        BedrockCharacterProfiles.deleteSlot(account, target.number(), target.profileHash())
                .whenComplete((loaded, error) -> minecraft.execute(() -> {
                    if (minecraft.gui.screen() != this) {
                        return;
                    }
                    if (error != null) {
                        saving = false;
                        selectionFailed = true;
                        ViaFabricPlusBedrock.impl().logger().warn("Could not delete Bedrock character", error);
                    } else {
                        wardrobe = loaded;
                        if (deletingActive) {
                            loadAvatar(account);
                            if (characterSelected) {
                                refreshCharacter(account);
                                return;
                            }
                        }
                        saving = false;
                    }
                    updateControls();
                }));
    }

    /**
     * Resets the stored selection to STEVE and clears characterSelected, then imports the account
     * character again. If the reset write fails, the import does not run and the model error is
     * shown.
     */
    private void refreshCharacter(final BedrockAuthManager account) {
        try {
            ViaFabricPlusBedrock.impl().appearances().select(
                    BedrockAppearanceStore.accountId(account),
                    BedrockAppearanceStore.Selection.STEVE
            );
            characterSelected = false;
            prepareCharacter(account);
        } catch (final IOException e) {
            saving = false;
            modelFailed = true;
            ViaFabricPlusBedrock.impl().logger().warn("Could not retire the previous account character", e);
            updateControls();
        }
    }

    /**
     * Loads the active character model, imports it into the appearance store under this account's
     * id, and asks for a live skin change. The completion is ignored if the screen or account
     * changed.
     */
    private void prepareCharacter(final BedrockAuthManager account) {
        saving = true;
        modelFailed = false;
        liveFailed = false;
        updateControls();
        final BedrockAppearanceStore store = ViaFabricPlusBedrock.impl().appearances();
        final String accountId = BedrockAppearanceStore.accountId(account);
        BedrockCharacterProfiles.loadActiveModel(account).whenComplete((prepared, error) -> minecraft.execute(() -> {
            if (minecraft.gui.screen() != this
                    || !accountId.equals(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()))) {
                return;
            }
            saving = false;
            if (error != null) {
                modelFailed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not use Bedrock account character in worlds", error);
            } else {
                try {
                    final BedrockAppearanceStore.Appearance appearance = prepared.importInto(store, accountId);
                    characterSelected = true;
                    // A null future means no live change was requested. A failed or unconfirmed
                    // change sets liveFailed, which the slot view reads on every frame.
                    final CompletableFuture<Boolean> confirmation = BedrockSkinChange.request(appearance);
                    if (confirmation != null) {
                        confirmation.whenComplete((confirmed, liveError) -> minecraft.execute(() -> {
                            if (minecraft.gui.screen() != this) {
                                return;
                            }
                            if (liveError != null || !Boolean.TRUE.equals(confirmed)) {
                                liveFailed = true;
                            }
                        }));
                    }
                } catch (final IOException e) {
                    modelFailed = true;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not save the account character", e);
                } catch (final RuntimeException e) {
                    liveFailed = true;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not request live Bedrock character skin", e);
                }
            }
            updateControls();
        }));
    }

    /**
     * Full reload. Purchase redemption runs first, then loadWardrobe runs whether or not
     * redemption failed. Colour state is reset and colorRequest bumped, so old colour results are
     * ignored.
     */
    private void refresh() {
        final BedrockAuthManager account = ViaFabricPlusBedrock.impl().account().get();
        if (account == null || loading || saving) {
            return;
        }
        loading = true;
        purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.synchronizing");
        colorContext = null;
        availableColors = List.of();
        colorsLoading = false;
        ++colorRequest;
        updateControls();
        failed = false;
        selectionFailed = false;
        modelFailed = false;
        confirmDelete = false;
        liveFailed = false;
        BedrockMarketplaceTransactions.redeemXbox(account).whenComplete((result, error) ->
                minecraft.execute(() -> {
                    if (ViaFabricPlusBedrock.impl().account().get() != account || minecraft.gui.screen() != this) {
                        loading = false;
                        purchaseStatus = null;
                        return;
                    }
                    if (error != null) {
                        purchaseStatus = Component.translatable("bedrock_marketplace.viafabricplus.sync_failed");
                        ViaFabricPlusBedrock.impl().logger().warn("Could not synchronize Microsoft Store purchases", error);
                    } else {
                        // A partial sync shows how many redemptions failed. Full success clears
                        // the message.
                        purchaseStatus = result.failed() == 0
                                ? null
                                : Component.translatable(
                                "bedrock_marketplace.viafabricplus.sync_partial",
                                result.failed()
                        );
                    }
                    wallet.refresh();
                    loadWardrobe(account);
                }));
    }

    /**
     * Fetches the slots and checks whether the stored world character still matches the active
     * slot. A stored character-based selection that no longer matches is reset to STEVE and
     * reported as a model failure.
     */
    private void loadWardrobe(final BedrockAuthManager account) {
        BedrockCharacterProfiles.load(account).whenComplete((loaded, error) -> minecraft.execute(() -> {
            // Cleared before the screen check so a later open of this screen is not stuck in the
            // loading state.
            loading = false;
            if (minecraft.gui.screen() != this || ViaFabricPlusBedrock.impl().account().get() != account) {
                return;
            }
            if (error != null) {
                failed = true;
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock character slots", error);
            } else {
                // Only the first load jumps to the active slot, and only when activeSlot is a
                // valid one-based number. Later reloads keep the user's choice.
                if (wardrobe == null && loaded.activeSlot() > 0 && loaded.activeSlot() <= loaded.slots().size()) {
                    selectedSlot = loaded.activeSlot() - 1;
                }
                wardrobe = loaded;
                try {
                    final BedrockAppearanceStore.Appearance appearance = ViaFabricPlusBedrock.impl().appearances()
                            .load(BedrockAppearanceStore.accountId(account));
                    // The activeSlot() > 0 check comes first, so get(-1) is never called when no
                    // slot is active.
                    characterSelected = loaded.activeSlot() > 0
                            && ViaFabricPlusBedrock.impl().appearances().usesAccountCharacter(
                            BedrockAppearanceStore.accountId(account),
                            loaded.slots().get(loaded.activeSlot() - 1)
                    );
                    if (appearance.selection() == BedrockAppearanceStore.Selection.PERSONA && !characterSelected) {
                        ViaFabricPlusBedrock.impl().appearances().select(
                                BedrockAppearanceStore.accountId(account),
                                BedrockAppearanceStore.Selection.STEVE
                        );
                        modelFailed = true;
                    }
                } catch (final IOException e) {
                    characterSelected = false;
                    ViaFabricPlusBedrock.impl().logger().warn("Could not load selected Bedrock character model", e);
                }
                // The wardrobe may have changed, so cached items are discarded and reloaded if the
                // wardrobe view is open.
                items = null;
                loadedCategory = null;
                itemsFailed = false;
                updateControls();
                loadAvatar(account);
                if (view == View.WARDROBE) {
                    loadCategory();
                }
            }
        }));
    }

    /**
     * Screen modes. COLORS and PRESETS hide the tabs and slot buttons and are reached only through
     * the colour and create buttons.
     */
    private enum View {
        SLOTS,
        WARDROBE,
        SIZE,
        COLORS,
        PRESETS
    }

    /**
     * Palette cell that selects its index when pressed. Its message text holds the colour string,
     * which is parsed for the fill.
     */
    private final class ColorSwatch extends AbstractButton {
        private final int index;

        private ColorSwatch(final int index) {
            super(0, 0, 42, 30, Component.empty());
            this.index = index;
        }

        @Override
        public void onPress(final InputWithModifiers event) {
            selectedColor = index;
            updateControls();
        }

        @Override
        protected void extractContents(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
            // Border priority: selected white, hovered or focused blue, otherwise grey.
            final int border = index == selectedColor
                    ? 0xFFFFFFFF
                    : isHoveredOrFocused()
                    ? 0xFF58A6FF
                    : 0xFF555555;
            graphics.fill(getX(), getY(), getRight(), getBottom(), border);
            // Drops the first character of the message and parses the rest as hexadecimal to get
            // the fill colour inside the 2-pixel border.
            graphics.fill(
                    getX() + 2,
                    getY() + 2,
                    getRight() - 2,
                    getBottom() - 2,
                    (int) Long.parseLong(getMessage().getString().substring(1), 16)
            );
        }

        @Override
        protected void updateWidgetNarration(final NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }

    /**
     * Record equality over all four inputs lets loadColors skip a repeat request. Including the
     * account means an account switch always triggers a reload.
     */
    private record ColorContext(
            BedrockAuthManager account,
            String profileHash,
            String pieceId,
            List<BedrockCharacterProfiles.ColorTarget> targets
    ) {
    }
}
