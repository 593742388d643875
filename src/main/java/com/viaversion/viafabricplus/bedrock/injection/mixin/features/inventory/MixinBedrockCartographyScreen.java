/*
 * Hooks MenuScreens.create at its head and asks the cartography context for a state stored under
 * the container id. When the menu is a cartography table, a state exists and a player is present,
 * the hook builds the menu itself, makes it the player's open container and shows
 * BedrockCartographyScreen. It then cancels vanilla screen creation.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.inventory.BedrockCartographyContext;
import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.minecraft.world.inventory.MenuType;
import net.raphimc.viabedrock.api.model.CartographyState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Opens the Bedrock cartography screen instead of the Java one when a cartography state was stored for the container.
 */
@Mixin(MenuScreens.class)
public abstract class MixinBedrockCartographyScreen {
    @Inject(method = "create", at = @At("HEAD"), cancellable = true)
    private static <T extends AbstractContainerMenu> void openCartography(
        final MenuType<T> type, final Minecraft minecraft, final int id, final Component title, final CallbackInfo ci
    ) {
        // take is called before any check, so it runs for every screen opened through create,
        // whatever the menu type.
        final CartographyState state = BedrockCartographyContext.take(id);
        if (type != MenuType.CARTOGRAPHY_TABLE || state == null || minecraft.player == null) {
            return;
        }
        final Inventory inventory = minecraft.player.getInventory();
        // The menu is built here because the vanilla path that would create it is cancelled below.
        final CartographyTableMenu menu = MenuType.CARTOGRAPHY_TABLE.create(id, inventory);
        // The menu becomes the player's open container before the screen opens, the same two steps
        // the vanilla path takes.
        minecraft.player.containerMenu = menu;
        minecraft.gui.setScreen(new BedrockCartographyScreen(menu, inventory, title, state));
        // Cancelled only after the Bedrock screen is set, so any early return above leaves vanilla
        // to open its own screen.
        ci.cancel();
    }
}
