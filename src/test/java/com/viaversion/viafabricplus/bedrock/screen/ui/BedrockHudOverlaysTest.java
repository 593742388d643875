/*
 * Checks that native HUD scenes replace the vanilla title and action bar. The joined client
 * receives a scene payload for one kind. The mixin's handler, called directly with a cancellable
 * callback, cancels the vanilla drawing while a usable scene of that kind is held. An empty scene,
 * or one in an unknown format, leaves the vanilla drawing in place.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinNativeHudOverlays;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BedrockHudOverlaysTest {
    /**
     * Reports 1.0 for any argument, so drawing never depends on real time.
     */
    private static final DeltaTracker FRAME = runsNormally -> 1.0F;
    /**
     * A title scene with a single label, whose text the title test finds among the drawn texts.
     */
    private static final String TITLE = """
            {"format":1,"root":{"type":"screen","name":"root","children":[
             {"type":"label","name":"title","text":"Welcome to the Realm","size":[200,10]}]}}""";

    /// What MixinNativeHudOverlays does where the vanilla title or action bar would be drawn: true when it is replaced.
    private static boolean replaced(final String handler, final GuiGraphicsExtractor graphics) {
        // A cancelled callback means the mixin drew its own scene and the vanilla element is
        // skipped; a new empty subclass instance receives the handler call.
        final CallbackInfo ci = new CallbackInfo(handler, true);
        TestClient.callMixin(MixinNativeHudOverlays.class, handler, new MixinNativeHudOverlays() { }, graphics, FRAME, ci);
        return ci.isCancelled();
    }

    @Test
    void overlayPayloadDrawsInPlaceOfTheTitle() {
        final Minecraft client = TestClient.joinBedrock();
        assertTrue(client.receive(new NativeHudPayload(NativeHudPayload.Kind.TITLE, TITLE)));

        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        assertTrue(replaced("nativeTitle", graphics));
        // The label's text lands in the same extractor in which the title was replaced.
        assertTrue(graphics.texts.contains("Welcome to the Realm"));
        // A title scene does not take over the action bar.
        assertFalse(replaced("nativeActionbar", new GuiGraphicsExtractor(427, 240)));

        // An empty scene clears the title: the vanilla one shows again
        assertTrue(client.receive(new NativeHudPayload(NativeHudPayload.Kind.TITLE, "")));
        assertFalse(replaced("nativeTitle", new GuiGraphicsExtractor(427, 240)));
        client.disconnect();
    }

    @Test
    void brokenSceneLeavesTheVanillaActionBar() {
        final Minecraft client = TestClient.joinBedrock();
        // The payload is still accepted although its format is unknown and its root empty; only
        // the drawing falls back.
        assertTrue(client.receive(new NativeHudPayload(NativeHudPayload.Kind.ACTIONBAR, "{\"format\":7,\"root\":{}}")));
        assertFalse(replaced("nativeActionbar", new GuiGraphicsExtractor(427, 240)));
        client.disconnect();
    }
}
