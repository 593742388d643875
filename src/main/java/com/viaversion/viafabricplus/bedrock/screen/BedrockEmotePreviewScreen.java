/*
 * Loads one wardrobe emote, plays it on the local player and draws the player in a centred box.
 * init starts the load once. The load callback runs on the client thread, stores the emote and
 * plays it if this screen is still shown. Each frame, extractRenderState makes or replaces a
 * BedrockGuiActorContext for the current player's UUID, aims its camera from the mouse position,
 * extracts the player's render state inside that context and draws it clipped to the box's
 * viewport. removed() closes the context, and Replay restarts the emote from its beginning.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotes;
import com.viaversion.viafabricplus.bedrock.render.BedrockGuiActorContext;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiActorPortraits;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;

import org.joml.Quaternionf;
import org.jspecify.annotations.NonNull;

/// Plays a wardrobe emote on the player in a preview box: the emote runs locally on the player (nothing is sent to
/// the server) and the box draws the player through a GUI actor context, whose emote playback forks the player's.
/// Without a world there is no player to show, so the screen only says so.
public final class BedrockEmotePreviewScreen extends VFPScreen {

    private final BedrockCharacterProfiles.WardrobeItem item;
    /**
     * Null until a load succeeds; gates both the replay button and drawing.
     */
    private BedrockEmotes.Emote emote;
    /**
     * Created lazily while rendering and closed in removed() or when the player it belongs to
     * changes.
     */
    private BedrockGuiActorContext context;
    private Button replay;
    private Component status = Component.translatable("bedrock_emote.viafabricplus.loading");
    /**
     * Stops a resize from starting a second load while one is running.
     */
    private boolean loading;

    public BedrockEmotePreviewScreen(final BedrockCharacterProfiles.WardrobeItem item) {
        super(Component.literal(item.name()), true);
        this.item = item;
    }

    @Override
    protected void init() {
        super.init();
        this.replay = Button.builder(Component.translatable("bedrock_emote.viafabricplus.replay"), button -> play()).build();
        addFooter(this.replay);
        this.replay.active = this.emote != null && this.minecraft.player != null;
        // After a failed load the emote is still null and loading false, so the next init tries
        // again.
        if (this.emote == null && !this.loading) load();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(this.font, this.title, this.width / 2, 32, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        graphics.centeredText(this.font, this.status, this.width / 2, 48, 0xFF58A6FF);
        final LocalPlayer player = this.minecraft.player;
        if (this.emote == null || player == null) return;
        // The box is half the height left under the header, clamped to 8..100 px wide and
        // height-100 tall: a 300 px screen gives 100x200, a 200 px screen 50x100.
        final float side = Math.max(8, Math.min(100, (this.height - 100) / 2F));
        final NativeUiLayout.Rect box = new NativeUiLayout.Rect(this.width / 2F - side / 2, 64, side, this.height - 100);
        // A context owned by another UUID, for example after the player entity changed, is closed
        // before its replacement is made.
        if (this.context == null || !this.context.owns(player.getUUID(), null)) {
            if (this.context != null) this.context.close();
            this.context = new BedrockGuiActorContext(player.getUUID(), null);
        }
        // The player turns towards the mouse, as in the game's own player previews.
        final NativeUiActorPortraits.Camera camera = NativeUiActorPortraits.camera(box, 1, mouseX, mouseY);
        this.context.camera(camera.pitch(), camera.yaw());
        // Extraction runs inside the context's scope, so the resulting state carries this
        // context's camera and emote playback.
        final EntityRenderState state = this.context.scoped(() -> this.minecraft.getEntityRenderDispatcher().extractEntity(player, delta));
        // Only avatar states are drawn; any other state shows an empty box.
        if (!(state instanceof final AvatarRenderState avatar)) return;
        // Only the pitch tilts the model here; yaw is given to the context's camera.
        final Quaternionf rotation = new Quaternionf().rotateX((float) Math.toRadians(camera.pitch()));
        final NativeUiLayout.Rect viewport = NativeUiActorPortraits.viewport(box, graphics.guiWidth(), graphics.guiHeight());
        // A viewport clipped to nothing draws nothing.
        if (viewport.width() <= 0 || viewport.height() <= 0) return;
        graphics.entity(avatar, camera.scale(), NativeUiActorPortraits.viewportTranslation(box, viewport, rotation, avatar.scale),
                rotation, null, (int) viewport.x(), (int) viewport.y(),
                (int) (viewport.x() + viewport.width()), (int) (viewport.y() + viewport.height()));
    }

    @Override
    public void removed() {
        // Closing here releases the context, and the next render after reopening builds a fresh
        // one.
        if (this.context != null) this.context.close();
        this.context = null;
        super.removed();
    }

    private void load() {
        this.loading = true;
        // The account may be null when nobody is signed in; it is passed on as is.
        BedrockEmotes.load(ViaFabricPlusBedrock.impl().account().get(), this.item).whenComplete((loaded, error) -> this.minecraft.execute(() -> {
            // Cleared even if the screen has closed, so a later init does not wait on a finished
            // load.
            this.loading = false;
            if (error != null) {
                this.status = Component.translatable("bedrock_emote.viafabricplus.failed");
                ViaFabricPlusBedrock.impl().logger().warn("Could not load the Bedrock emote preview", error);
                return;
            }
            this.emote = loaded;
            // Plays automatically only while this screen is shown; otherwise the next init just
            // enables Replay.
            if (this.minecraft.gui.screen() == this) play();
        }));
    }

    /// Starts the emote on the player from its beginning, for as long as the animation runs.
    private void play() {
        final LocalPlayer player = this.minecraft.player;
        // Refreshed here because play also runs from the load callback, after init set the button.
        if (this.replay != null) this.replay.active = this.emote != null && player != null;
        if (this.emote == null) return;
        if (player == null) {
            this.status = Component.translatable("bedrock_emote.viafabricplus.no_world");
            return;
        }
        this.status = Component.empty();
        // Length in seconds times 20 ticks, rounded up: 2.01 s gives 41 ticks.
        final long ticks = (long) Math.ceil(this.emote.animation().length() * 20.0D);
        // The start time is taken from System.nanoTime, so playback begins at this call.
        BedrockEmotePlayback.start(player.getUUID(), this.emote, System.nanoTime(), ticks);
    }
}
