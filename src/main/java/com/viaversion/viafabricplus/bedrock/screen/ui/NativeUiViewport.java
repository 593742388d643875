/*
 * Picks a whole-number scale for a native UI layout from the window size and converts between Java
 * GUI coordinates and native coordinates, using the ratio of that scale to the Java GUI scale.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.client.Minecraft;

public record NativeUiViewport(int width, int height, int scale, float renderScale) {
    public static NativeUiViewport desktop(int screenWidth, int screenHeight, int userScaleDelta, int javaScale) {
        if (screenWidth < 1 || screenHeight < 1 || javaScale < 1) {
            throw new IllegalArgumentException("Invalid native UI viewport");
        }
        // Largest whole scale at which a 376x250 layout still fits the screen
        var largestScale = Math.clamp(Math.min(screenWidth / 376, screenHeight / 250), 1, 8);
        // The user delta can only shrink the scale, down to about half the largest. For 1920x1080
        // the largest is min(5,4)=4 and the allowed range is 2..4. Delta 0 then gives a 480x270
        // viewport with render scale 2.0 at Java scale 2.
        var smallestScale = (largestScale + 1) / 2;
        var scale = largestScale + Math.clamp(userScaleDelta, smallestScale - largestScale, 0);
        return new NativeUiViewport(Math.ceilDiv(screenWidth, scale), Math.ceilDiv(screenHeight, scale), scale, scale / (float) javaScale);
    }

    public static NativeUiViewport current() {
        var window = Minecraft.getInstance().getWindow();
        return desktop(window.getWidth(), window.getHeight(), 0, window.getGuiScale());
    }

    public double pointer(double javaCoordinate) {
        return javaCoordinate / renderScale;
    }

    public int pixel(float nativeCoordinate) {
        return Math.round(nativeCoordinate * renderScale);
    }
}
