/*
 * Stand-in for Minecraft's GuiRenderer (plain stand-in of the host, see README): turns a frame's GUI render state into
 * draws: each item becomes a blit of its cell of the item atlas (16 cells a row), and each picture in picture is
 * prepared by the renderer for its class (a picture no renderer takes is left out). Nothing is drawn on a screen.
 */
package net.minecraft.client.gui.render;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiItemRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;

public class GuiRenderer implements AutoCloseable {
    private static final Identifier ITEM_ATLAS = Identifier.parse("minecraft:textures/atlas/gui_items");
    private static final int ATLAS_CELLS = 16;
    private final GuiRenderState renderState;
    private final FeatureRenderDispatcher featureRenderDispatcher;
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new LinkedHashMap<>();

    public GuiRenderer(final GuiRenderState renderState, final FeatureRenderDispatcher featureRenderDispatcher,
                       final List<PictureInPictureRenderer<?>> pictureInPictureRenderers) {
        this.renderState = renderState;
        this.featureRenderDispatcher = featureRenderDispatcher;
        for (final PictureInPictureRenderer<?> renderer : pictureInPictureRenderers) {
            this.pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
        }
    }

    /// Prepares the frame's draws at the GUI scale.
    public void render(final int guiScale) {
        prepareItems();
        preparePictureInPicture(guiScale);
    }

    private void prepareItems() {
        final List<GuiItemRenderState> items = renderState.items();
        // Cells follow list order and repeat from the 257th item on; Minecraft draws each item
        // into the atlas, which this stub never does.
        for (int index = 0; index < items.size(); index++) {
            final float u0 = index % ATLAS_CELLS / (float) ATLAS_CELLS;
            final float v0 = index / ATLAS_CELLS % ATLAS_CELLS / (float) ATLAS_CELLS;
            submitBlitFromItemAtlas(items.get(index), u0, u0 + 1.0F / ATLAS_CELLS, v0, v0 + 1.0F / ATLAS_CELLS);
        }
    }

    /// The item's cell of the atlas blitted over its 16 by 16 place, untinted.
    private void submitBlitFromItemAtlas(final GuiItemRenderState item, final float u0, final float u1, final float v0, final float v1) {
        renderState.submitBlitToCurrentLayer(new BlitRenderState(RenderPipelines.GUI_TEXTURED, new TextureSetup(ITEM_ATLAS),
                item.pose(), item.x(), item.y(), item.x() + 16, item.y() + 16, u0, u1, v0, v1, 0xFFFFFFFF, item.scissorArea(),
                null));
    }

    private void preparePictureInPicture(final int guiScale) {
        for (final PictureInPictureRenderState picture : List.copyOf(renderState.pictures())) {
            preparePictureInPictureState(picture, guiScale);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends PictureInPictureRenderState> void preparePictureInPictureState(final T picture, final int guiScale) {
        final PictureInPictureRenderer<T> renderer = (PictureInPictureRenderer<T>) pictureInPictureRenderers.get(picture.getClass());
        if (renderer != null) {
            renderer.prepare(picture, renderState, featureRenderDispatcher, guiScale);
        }
    }

    @Override
    public void close() {
        pictureInPictureRenderers.values().forEach(PictureInPictureRenderer::close);
    }
}
