package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/**
 * Connects a native UI screen to its content: a title and root node, validation hooks, and
 * activation results that keep the screen open, close it or replace it. It also offers optional
 * text and slider inputs keyed by item id.
 */
public interface NativeUiController {
    String title();

    NativeUiScene.Node root();

    void validateVisibleControls();

    void validateResponseControls(List<NativeUiScene.Node> previouslyVisible);

    boolean current();

    Activation activate(NativeUiScene.Node control);

    void cancel();

    void failed(RuntimeException exception);

    default Activation dismiss() {
        cancel();
        return Activation.CLOSE;
    }

    default Inputs inputs() {
        // Null means the controller offers no editable inputs.
        return null;
    }

    default void refresh() {
    }

    enum Activation {STAY, CLOSE, REPLACED}

    interface Inputs {
        int maxLength(int itemId);

        String text(int itemId);

        String placeholder(int itemId);

        boolean setText(int itemId, String text);

        boolean isSlider(int itemId);

        void slide(int itemId, double value);

        void adjust(int itemId, int delta);
    }
}
