/*
 * Stand-in for Minecraft's GuiRenderState (plain stand-in of the host, see README): what the GUI draws in a frame, in
 * the order given: fills, texts and textured blits (as the graphics record them), items, pictures in picture and the
 * blits prepared for the renderer. Nothing is drawn; reset clears it for the next frame.
 */
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<GuiGraphicsExtractor.Fill> fills = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    private final List<GuiGraphicsExtractor.Blit> blits = new ArrayList<>();
    private final List<GuiItemRenderState> items = new ArrayList<>();
    private final List<PictureInPictureRenderState> pictures = new ArrayList<>();
    private final List<BlitRenderState> blitStates = new ArrayList<>();

    public List<GuiGraphicsExtractor.Fill> fills() {
        return fills;
    }

    public List<String> texts() {
        return texts;
    }

    public List<GuiGraphicsExtractor.Blit> blits() {
        return blits;
    }

    public List<GuiItemRenderState> items() {
        return items;
    }

    public List<PictureInPictureRenderState> pictures() {
        return pictures;
    }

    public List<BlitRenderState> blitStates() {
        return blitStates;
    }

    public void submitItem(final GuiItemRenderState item) {
        items.add(item);
    }

    public void submitPicturesInPictureState(final PictureInPictureRenderState picture) {
        pictures.add(picture);
    }

    /**
     * There are no layers here, so every blit joins one list, while Minecraft's state adds it to
     * the current layer of its tree.
     */
    public void submitBlitToCurrentLayer(final BlitRenderState blit) {
        blitStates.add(blit);
    }

    public void reset() {
        fills.clear();
        texts.clear();
        blits.clear();
        items.clear();
        pictures.clear();
        blitStates.clear();
    }
}
