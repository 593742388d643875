/*
 * Appends four Bedrock navigation buttons (Realms, friends, LAN and servers) to the footer buttons
 * passed into VFPScreen.addFooter, but only on ViaFabricPlusScreen. The button array argument is
 * replaced before the method body reads it, so the original footer code lays out the extended
 * array. Each button opens its screen with the current screen as parent. Realms and friends need a
 * Bedrock account, and Realms, LAN and servers are disabled while a connection exists.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockFriendsScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockLanScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockRealmsScreen;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServersScreen;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.impl.ViaFabricPlusScreen;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(value = VFPScreen.class, remap = false)
public abstract class MixinVFPScreen {

    @ModifyVariable(method = "addFooter", at = @At("HEAD"), argsOnly = true)
    private Button[] addBedrockWorldButtons(final Button[] buttons) {
        // The cast through Object is needed because the mixin class is not a ViaFabricPlusScreen
        // at compile time; other VFPScreen subclasses keep their buttons unchanged.
        if (!((Object) this instanceof ViaFabricPlusScreen)) {
            return buttons;
        }
        
        final Button.Builder realms = Button.builder(BedrockRealmsScreen.TITLE, button -> new BedrockRealmsScreen().open((Screen) (Object) this));
        // Read once so both account-dependent buttons agree on the same state.
        final boolean noAccount = ViaFabricPlusBedrock.impl().account().get() == null;
        if (noAccount) {
            // The tooltip is only attached when there is no account, which is also when the button
            // is disabled below.
            realms.tooltip(Tooltip.create(Component.translatable("bedrock_realms.viafabricplus.warning")));
        }
        final Button realmsButton = realms.build();
        
        final Button.Builder friends = Button.builder(BedrockFriendsScreen.TITLE, button -> new BedrockFriendsScreen().open((Screen) (Object) this));
        if (noAccount) {
            friends.tooltip(Tooltip.create(Component.translatable("bedrock_realms.viafabricplus.warning")));
        }
        final Button friendsButton = friends.build();
        
        final Button lanButton = Button.builder(Component.translatable("bedrock_lan.viafabricplus.button"), button -> new BedrockLanScreen().open((Screen) (Object) this)).build();
        final Button serversButton = Button.builder(Component.translatable("bedrock_servers.viafabricplus.button"), button -> new BedrockServersScreen().open((Screen) (Object) this)).build();

        // getConnection is non-null while the client is connected, so Realms is enabled only with
        // an account and no connection, while friends only needs the account.
        realmsButton.active = !noAccount && Minecraft.getInstance().getConnection() == null;
        friendsButton.active = !noAccount;
        lanButton.active = Minecraft.getInstance().getConnection() == null;
        serversButton.active = Minecraft.getInstance().getConnection() == null;

        // copyOf keeps the original buttons first; for example, a footer of 2 buttons grows to 6,
        // with Realms, friends, LAN and servers at indices 2 to 5 in that order.
        final Button[] extended = Arrays.copyOf(buttons, buttons.length + 4);
        extended[buttons.length] = realmsButton;
        extended[buttons.length + 1] = friendsButton;
        extended[buttons.length + 2] = lanButton;
        extended[buttons.length + 3] = serversButton;
        return extended;
    }
}
