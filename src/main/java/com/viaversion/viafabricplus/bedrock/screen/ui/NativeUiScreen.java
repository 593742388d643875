package com.viaversion.viafabricplus.bedrock.screen.ui;

/** A screen that supplies the viewport used for native UI layout. */
public interface NativeUiScreen {
    /**
     * Defaults to the current viewport.
     */
    default NativeUiViewport nativeViewport() {
        return NativeUiViewport.current();
    }
}
