/*
 * Stand-in for Minecraft's ConfirmLinkScreen (plain stand-in of the host, see README): asks before a web page is
 * opened; Yes opens it (the host's browser keeps the address, see Blaze3D), either answer goes back to the screen the
 * question was asked from.
 */
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.Blaze3D;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends ConfirmScreen {
    private ConfirmLinkScreen(final BooleanConsumer callback, final URI uri) {
        super(callback, Component.translatable("chat.link.confirmTrusted"), Component.literal(uri.toString()));
    }

    /// A button action that asks whether to open the page, then returns to the parent screen.
    public static Button.OnPress confirmLink(final Screen parent, final URI uri) {
        return button -> Minecraft.getInstance().setScreen(new ConfirmLinkScreen(accepted -> {
            if (accepted) {
                Blaze3D.openUri(uri);
            }
            Minecraft.getInstance().setScreen(parent);
        }, uri));
    }
}
