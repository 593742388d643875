/*
 * Turns server-sent native cooking messages for furnace, blast furnace and smoker menus into
 * client-side presentations, and swaps the open container screen for a native one that can send
 * cooking input back. register wires up the payload types, per-connection receivers, disconnect
 * cleanup and a per-tick pass. Received messages go through accept into the shared PRESENTATIONS
 * controller. Each tick, present shows the current presentation. action and retire route input and
 * teardown through the same controller. Each entry point checks that the owning connection is
 * still the live one before touching state.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.InputMode;

final class BedrockNativeCooking {
    /**
     * Shared by every connection; each call names the owner plus the menu and its containerId, so
     * state from another session or menu is not picked up by mistake.
     */
    private static final NativeCookingPresentationController<ClientPacketListener, AbstractContainerMenu> PRESENTATIONS = new NativeCookingPresentationController<>();

    private BedrockNativeCooking() {
    }

    static void register() {
        // The payload types must be registered before the receivers below can be attached to them.
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingPayload.TYPE, NativeCookingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingProgressPayload.TYPE, NativeCookingProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingActionResultPayload.TYPE, NativeCookingActionResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingActionPayload.TYPE, NativeCookingActionPayload.CODEC);

        // Receivers are attached per connection and capture it as owner. The work runs on the
        // client thread via client.execute, so the liveness check happens there, after the
        // connection may already have changed.
        ClientPlayConnectionEvents.INIT.register((owner, client) -> {
            PRESENTATIONS.begin(owner);
            ClientPlayNetworking.registerReceiver(NativeCookingPayload.TYPE, (payload, context) -> client.execute(() -> accept(owner, payload.message())));
            ClientPlayNetworking.registerReceiver(NativeCookingProgressPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (!connected(owner) || client.player == null) {
                    return;
                }
                // Progress and results are applied to whichever menu is open when the task runs,
                // and the controller matches it against its stored entry.
                final AbstractContainerMenu menu = client.player.containerMenu;
                PRESENTATIONS.progress(owner, menu, menu.containerId, payload.progress());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingActionResultPayload.TYPE, (payload, context) -> client.execute(() -> {
                if (!connected(owner) || client.player == null) {
                    return;
                }
                final AbstractContainerMenu menu = client.player.containerMenu;
                PRESENTATIONS.result(owner, menu, menu.containerId, payload.result());
            }));
        });
        // Drops every presentation held for the disconnecting connection.
        ClientPlayConnectionEvents.DISCONNECT.register((owner, client) -> PRESENTATIONS.clear(owner));
        // The capability is refreshed before tick so the controller sees current server support. A
        // missing player or menu is passed as a null menu with id -1.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            final LocalPlayer player = client.player;
            final AbstractContainerMenu menu = player == null ? null : player.containerMenu;
            PRESENTATIONS.capability(client.getConnection(), ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE));
            PRESENTATIONS.tick(client.getConnection(), menu, menu == null ? -1 : menu.containerId);
            present(client);
        });
    }

    /**
     * Returns true only if the controller accepts and sends the action. The target menu must be
     * the player's open menu and the displayed screen's menu, and phase 0 is refused while the
     * cursor holds an item.
     */
    static boolean action(final ClientPacketListener owner, final AbstractContainerMenu menu, final int recipe, final NativeCookingAction.Mode mode, final int phase) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null || client.player.containerMenu != menu
            || !(client.gui.screen() instanceof final AbstractContainerScreen<?> screen)
            || screen.getMenu() != menu || phase == 0 && !menu.getCarried().isEmpty()) {
            return false;
        }
        final NativeCookingPresentation presentation = PRESENTATIONS.current(owner, menu, menu.containerId);
        // Input is only accepted from a native screen that is showing this exact presentation.
        if (presentation == null || !(screen instanceof BedrockNativeContainerScreen nativeScreen)
            || !nativeScreen.presents(presentation)) {
            return false;
        }
        // Re-read here rather than trusting the last tick's value, so a lost capability is
        // recorded at once.
        final boolean available = ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE);
        PRESENTATIONS.capability(owner, available);
        if (!available) {
            return false;
        }
        try {
            // The controller builds the action and sends it through this callback.
            return PRESENTATIONS.action(owner, menu, menu.containerId, recipe, mode, InputMode.Mouse.getValue(), phase,
                action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action)));
        } catch (final RuntimeException failedTransport) {
            // A send failure retires the presentation for this menu, so it is not reused.
            PRESENTATIONS.retire(owner, menu, menu.containerId);
            ViaFabricPlusBedrock.impl().logger().warn("Unable to send native cooking input; retiring its presentation", failedTransport);
            return false;
        }
    }

    /**
     * Cancels the presentation through the server if four things hold: the connection is live,
     * this menu is still open, the controller holds nothing or this same presentation, and actions
     * can be sent. Otherwise it is retired locally without sending anything. Failures are logged,
     * not thrown.
     */
    static void retire(
        final ClientPacketListener owner,
        final AbstractContainerMenu menu,
        final NativeCookingPresentation presentation
    ) {
        try {
            final Minecraft client = Minecraft.getInstance();
            final NativeCookingPresentation current = PRESENTATIONS.current(owner, menu, menu.containerId);
            if (connected(owner) && client.player != null && client.player.containerMenu == menu
                && (current == null || current == presentation) && ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE)) {
                presentation.cancel(action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action)));
            } else {
                presentation.retire();
            }
        } catch (final RuntimeException failedRelease) {
            ViaFabricPlusBedrock.impl().logger().warn("Unable to release retired native cooking input", failedRelease);
        } finally {
            // Only removes the controller entry if it is still this presentation, so a newer one
            // for the same menu survives.
            if (PRESENTATIONS.current(owner, menu, menu.containerId) == presentation) {
                PRESENTATIONS.retire(owner, menu, menu.containerId);
            }
        }
    }

    /**
     * Runs every tick and does nothing unless there is a live connection, a player, send
     * capability and a current presentation. The displayed container screen must also show the
     * player's menu.
     */
    private static void present(final Minecraft client) {
        final ClientPacketListener owner = client.getConnection();
        if (!connected(owner) || client.player == null || !ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE)) {
            return;
        }
        final AbstractContainerMenu menu = client.player.containerMenu;
        final NativeCookingPresentation presentation = PRESENTATIONS.current(owner, menu, menu.containerId);
        if (presentation == null || !(client.gui.screen() instanceof final AbstractContainerScreen<?> displayed)
            || displayed.getMenu() != menu) {
            return;
        }
        if (displayed instanceof final BedrockNativeContainerScreen nativeScreen && nativeScreen.presents(presentation)) {
            return;
        }
        // A native screen showing a stale presentation is unwrapped to its original, so native
        // screens never wrap each other.
        final AbstractContainerScreen<?> ordinary
            = displayed instanceof final BedrockNativeContainerScreen nativeScreen
            ? nativeScreen.original()
            : displayed;
        // The last argument stays true only while the connection, the player's open menu and the
        // controller's current presentation all still match those captured here.
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(
            owner, ordinary, client.player.getInventory(), ordinary.getTitle(), presentation, false,
            presentation.message().sequence(), System::nanoTime, () -> connected(owner) && client.player != null
            && client.player.containerMenu == menu && PRESENTATIONS.current(owner, menu, menu.containerId) == presentation);
        try {
            // Layout happens before the swap. If it throws, the presentation is retired and the
            // ordinary screen is not replaced.
            screen.prepare(client.font, screen.nativeViewport().width(), screen.nativeViewport().height());
            BedrockNativeContainers.replace(screen);
        } catch (final RuntimeException unsupported) {
            retire(owner, menu, presentation);
            BedrockNativeContainers.failedPresentation(screen, unsupported);
        }
    }

    /**
     * Ignores messages unless an open container screen shows the player's menu and that menu fits
     * the message's family.
     */
    private static void accept(final ClientPacketListener owner, final NativeCookingMessage message) {
        final Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) {
            return;
        }
        final AbstractContainerMenu menu = client.player.containerMenu;
        if (!(client.gui.screen() instanceof final AbstractContainerScreen<?> screen)
            || screen.getMenu() != menu || !matches(menu, message.view().family())) {
            return;
        }
        try {
            // Items are converted to their native form through the creative catalog, using the
            // player's registry access.
            PRESENTATIONS.accept(owner, menu, menu.containerId, message,
                item -> BedrockCreativeCatalog.toNative(item, client.player.registryAccess()));
        } catch (final RuntimeException unsupported) {
            // An unsupported message leaves no native presentation, so the ordinary controls keep
            // working.
            ViaFabricPlusBedrock.impl().logger().warn("Unsupported native cooking presentation; retaining ordinary controls", unsupported);
        }
    }

    /**
     * Example: a SmokerMenu with 39 slots matches SMOKER but not FURNACE. A null menu never
     * matches.
     */
    static boolean matches(final AbstractContainerMenu menu, final CookingUi.Family family) {
        // Three cooking slots plus the 36 player inventory slots
        if (menu == null || menu.slots.size() != 39) {
            return false;
        }
        return switch (family) {
            case FURNACE -> menu instanceof FurnaceMenu;
            case BLAST_FURNACE -> menu instanceof BlastFurnaceMenu;
            case SMOKER -> menu instanceof SmokerMenu;
        };
    }

    /**
     * True only for a non-null listener that is still the client's current one and whose network
     * connection is open. Listeners from earlier sessions fail the identity check.
     */
    private static boolean connected(final ClientPacketListener owner) {
        return owner != null && Minecraft.getInstance().getConnection() == owner && owner.getConnection().isConnected();
    }
}
