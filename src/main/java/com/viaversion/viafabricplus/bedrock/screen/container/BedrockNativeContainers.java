/*
 * Swaps ordinary container screens for native Bedrock UI screens built from programs the server
 * sends. Four of the six clientbound payloads carry presentation messages, tagged with format
 * numbers 1 to 4, and all of them go through accept. Data and status payloads go straight to an
 * open native screen. accept checks on the client thread that the message fits the displayed menu,
 * claims it with the controller, builds a Presentation and offers it. present installs the screen
 * when offer or a later contents call returns one. The controller is started at connection init,
 * cleared at disconnect and ticked every client tick with the shared tick counter.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiViewport;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.raphimc.viabedrock.api.model.NativeContainerMessage;
import net.raphimc.viabedrock.api.resourcepack.ui.ContainerUi;

public final class BedrockNativeContainers {
    /**
     * Shared controller that decides, per listener and menu, whether a message may claim a menu,
     * when a presentation is ready and whether it is still current.
     */
    private static final NativeContainerPresentationController<ClientPacketListener, AbstractContainerMenu, Presentation> PRESENTATIONS =
            new NativeContainerPresentationController<>();
    /**
     * Non-null only while replace is installing a screen, so replacing(menu) can recognise that
     * swap.
     */
    private static AbstractContainerMenu replacing;
    /**
     * Counts client ticks since registration and is passed to the controller as its clock.
     */
    private static long ticks;

    private BedrockNativeContainers() {
    }

    public static void register() {
        BedrockNativeCooking.register();
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerPayload.TYPE, NativeContainerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerCurrentPayload.TYPE, NativeContainerCurrentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerFamiliesPayload.TYPE, NativeContainerFamiliesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerStatusPayload.TYPE, NativeContainerStatusPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerWorkstationsPayload.TYPE, NativeContainerWorkstationsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerDataPayload.TYPE, NativeContainerDataPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerWorkstationsPayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), 4)));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerDataPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    // Data that arrives while no native screen is showing is dropped.
                    if (client.gui.screen() instanceof BedrockNativeContainerScreen screen) {
                        screen.updateData(listener, payload.data());
                    }
                })));
        PayloadTypeRegistry.serverboundPlay().register(NativeContainerActionPayload.TYPE, NativeContainerActionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            PRESENTATIONS.begin(listener);
            ClientPlayNetworking.registerReceiver(NativeContainerPayload.TYPE,
                    (payload, context) -> accept(listener, payload.message(), 1));
        });
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerCurrentPayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), 2)));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerFamiliesPayload.TYPE,
                (payload, context) -> accept(listener, payload.message(), 3)));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerStatusPayload.TYPE,
                (payload, context) -> client.execute(() -> {
                    if (client.gui.screen() instanceof BedrockNativeContainerScreen screen) {
                        screen.activationResult(listener, payload.status());
                    }
                })));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> PRESENTATIONS.clear(listener));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            var listener = client.getConnection();
            var menu = client.player == null ? null : client.player.containerMenu;
            // Passes -1 as the container id when there is no player menu.
            PRESENTATIONS.tick(listener, menu, menu == null ? -1 : menu.containerId, ticks);
        });
    }

    static void accept(ClientPacketListener owner, NativeContainerMessage message, int format) {
        Minecraft client = Minecraft.getInstance();
        client.execute(() -> {
            // Messages for a listener that is no longer active or connected are dropped silently.
            if (!connected(owner) || client.player == null) {
                return;
            }
            AbstractContainerMenu menu = client.player.containerMenu;
            // Requires that the displayed screen shows the player's current menu, that the slot
            // layout fits the message kind, and that the controller grants the claim for this menu
            // id and sequence. Otherwise nothing changes.
            if (!(client.gui.screen() instanceof AbstractContainerScreen<?> displayed)
                    || displayed.getMenu() != menu || !matches(menu, message.kind())
                    || !PRESENTATIONS.claim(owner, menu, menu.containerId, message.menuId(), message.sequence())) {
                return;
            }
            // If a native screen is already showing, its wrapped ordinary screen is used, so
            // native screens are never nested.
            AbstractContainerScreen<?> ordinary = displayed instanceof BedrockNativeContainerScreen nativeScreen ? nativeScreen.original() : displayed;
            try {
                JsonObject program = JsonParser.parseString(message.program()).getAsJsonObject();
                boolean nativeActions = program.has("native_actions");
                // Format 1 must not declare native_actions and format 2 must, and any declared
                // value must be the boolean true. For example, format 2 with native_actions set to
                // false throws, and so does a string "true".
                if ((format == 1 && nativeActions) || (format == 2 && !nativeActions)
                        || (nativeActions && (!program.get("native_actions").isJsonPrimitive()
                        || !program.get("native_actions").getAsJsonPrimitive().isBoolean()
                        || !program.get("native_actions").getAsBoolean()))) {
                    throw new IllegalArgumentException("Native inventory action capability differs");
                }
                // A missing condition_title makes get return null and getAsString throw, which the
                // catch below also handles.
                if (!program.get("condition_title").getAsString().equals(message.conditionTitle())) {
                    throw new IllegalArgumentException("Native inventory condition identity differs");
                }
                Presentation presentation = new Presentation(owner, menu, ordinary, message, ContainerUi.fromProgram(program), nativeActions);
                // awaiting_contents is only honoured when native actions are enabled.
                boolean awaiting = nativeActions && program.has("awaiting_contents") && program.get("awaiting_contents").getAsBoolean();
                Presentation ready = PRESENTATIONS.offer(owner, menu, menu.containerId, message.sequence(), awaiting, ticks, presentation);
                // A null result means the controller holds the presentation back; it can still be
                // shown later through contents.
                if (ready != null) {
                    present(ready);
                }
            } catch (RuntimeException error) {
                // Any parse or validation failure is logged and the ordinary screen stays in
                // place.
                ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
            }
        });
    }

    public static void contents(ClientPacketListener owner, int menuId) {
        Minecraft client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) {
            return;
        }
        AbstractContainerMenu menu = client.player.containerMenu;
        // Contents for a menu other than the one now open are ignored.
        if (menu.containerId != menuId) {
            return;
        }
        Presentation presentation = PRESENTATIONS.contents(owner, menu, menuId, ticks);
        if (presentation != null) {
            present(presentation);
        }
    }

    private static void present(Presentation presentation) {
        Minecraft client = Minecraft.getInstance();
        // Checked again because the menu or screen may have changed between the offer and now.
        if (!current(presentation.owner, presentation.menu)
                || !(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary)
                || ordinary.getMenu() != presentation.menu) {
            return;
        }
        BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(
                presentation.owner, presentation.ordinary, client.player.getInventory(),
                presentation.ordinary.getTitle(), presentation.program, presentation.message.kind(),
                presentation.nativeActions, presentation.message.sequence(), presentation.message.data());
        try {
            // Layout is prepared at the native viewport size before the screen is installed, and
            // activation runs only after replace.
            screen.prepare(client.font, screen.nativeViewport().width(), screen.nativeViewport().height());
            replace(screen);
            screen.activate();
        } catch (RuntimeException error) {
            failedPresentation(screen, error);
        }
    }

    static void failedPresentation(BedrockNativeContainerScreen screen, RuntimeException error) {
        // Once the screen is installed it handles its own fallback; otherwise it is discarded and
        // the ordinary screen stays.
        if (Minecraft.getInstance().gui.screen() == screen) {
            screen.fallback(error);
            return;
        }
        screen.discard();
        ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
    }

    static boolean matches(AbstractContainerMenu menu, ContainerUi.Kind kind) {
        // 36 = player inventory and hotbar slots following the container slots
        if (menu == null || menu.slots.size() != kind.containerSlots() + 36) {
            return false;
        }
        return switch (kind) {
            case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, BARREL -> menu instanceof ChestMenu chest
                    && chest.getRowCount() * 9 == kind.containerSlots();
            case SHULKER_BOX -> menu instanceof ShulkerBoxMenu
                    || (menu instanceof ChestMenu chest && chest.getRowCount() == 3);
            case HOPPER -> menu instanceof HopperMenu;
            case BREWING_STAND -> menu instanceof BrewingStandMenu;
            case DISPENSER, DROPPER -> menu instanceof DispenserMenu;
        };
    }

    private static boolean connected(ClientPacketListener owner) {
        var listener = Minecraft.getInstance().getConnection();
        // Uses identity with the active listener and also requires the underlying connection to be
        // open.
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    static boolean current(ClientPacketListener owner, AbstractContainerMenu menu) {
        Minecraft client = Minecraft.getInstance();
        // Also requires that the controller still treats this menu as the current presentation
        // target.
        return connected(owner) && client.player != null && client.player.containerMenu == menu
                && PRESENTATIONS.current(owner, menu, menu.containerId);
    }

    static void replace(AbstractContainerScreen<?> screen) {
        Minecraft client = Minecraft.getInstance();
        // Skipped if the player's menu has changed since the screen was built.
        if (client.player == null || client.player.containerMenu != screen.getMenu()) {
            return;
        }
        replacing = screen.getMenu();
        try {
            client.setScreenAndShow(screen);
        } finally {
            replacing = null;
        }
    }

    public static void screenInstalled(Screen screen) {
        if (screen instanceof BedrockNativeContainerScreen nativeScreen) {
            Minecraft client = Minecraft.getInstance();
            // Ignored unless the native screen really is the displayed screen.
            if (client.gui.screen() != screen) {
                return;
            }
            Window window = client.getWindow();
            NativeUiViewport viewport = nativeScreen.nativeViewport();
            // Feeds the current mouse position through the viewport's pointer mapping, so the
            // newly installed screen starts with the pointer where it really is.
            nativeScreen.mouseMoved(viewport.pointer(client.mouseHandler.getScaledXPos(window)),
                    viewport.pointer(client.mouseHandler.getScaledYPos(window)));
        }
    }

    public static boolean replacing(AbstractContainerMenu menu) {
        // A null menu never matches, because of the null check.
        return replacing != null && replacing == menu;
    }

    /**
     * Holds everything needed to build the native screen later, including the ordinary screen it
     * wraps.
     */
    private record Presentation(ClientPacketListener owner, AbstractContainerMenu menu, AbstractContainerScreen<?> ordinary,
                                NativeContainerMessage message, ContainerUi program, boolean nativeActions) {
    }
}
