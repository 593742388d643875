/*
 * Stand-in for Minecraft's Blaze3D platform helpers (plain stand-in of the host, see README): opening a web page in the
 * player's browser; the host opens none and keeps the addresses asked for, oldest first.
 */
package com.mojang.blaze3d;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Blaze3D {
    private static final List<URI> OPENED = new CopyOnWriteArrayList<>();

    private Blaze3D() {
    }

    public static void openUri(final URI uri) {
        OPENED.add(uri);
    }

    /// The addresses asked to be opened so far.
    public static List<URI> openedUris() {
        return List.copyOf(OPENED);
    }
}
