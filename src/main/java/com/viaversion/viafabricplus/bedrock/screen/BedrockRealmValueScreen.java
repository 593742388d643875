/*
 * Collects one line of text in a single edit box and runs an asynchronous submit function when the
 * player saves. The Save button stays in step with a validity predicate and a busy flag. The edit
 * box's responder copies each edit into value and re-checks Save. save sets busy before it calls
 * submit, then clears it on the client thread when the future completes, showing a toast if it
 * failed.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.realms.BedrockRealmsError;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/// Asks for one value of a Realm panel: Save is enabled while the value is valid and hands it to the request; when
/// the request succeeds the screen goes back to the one it was opened from and then runs the success action.
final class BedrockRealmValueScreen extends VFPScreen {
    private final String hint;
    private final int maxLength;
    private final Predicate<String> valid;
    private final Function<String, CompletableFuture<?>> submit;
    private final Runnable success;
    /**
     * Holds the text between re-inits: each init seeds its new edit box from it, so what was typed
     * survives a resize.
     */
    private String value;
    /**
     * True from the start of a save until its future completes, so the same value cannot be
     * submitted twice at once.
     */
    private boolean busy;
    private EditBox field;
    private Button save;

    BedrockRealmValueScreen(
        final String title,
        final String initial,
        final String hint,
        final int maxLength,
        final Predicate<String> valid,
        final Function<String, CompletableFuture<?>> submit,
        final Runnable success
    ) {
        super(Component.literal(title), true);
        this.value = initial;
        this.hint = hint;
        this.maxLength = maxLength;
        this.valid = valid;
        this.submit = submit;
        this.success = success;
    }

    @Override
    protected void init() {
        field = addRenderableWidget(new EditBox(font, width / 2 - 150, height / 2 - 10, 300, 20, Component.literal(hint)));
        field.setMaxLength(maxLength);
        field.setValue(value);
        field.setResponder(text -> {
            value = text;
            update();
        });
        save = Button.builder(Component.literal("Save"), button -> save()).build();
        addFooter(save);
        super.init();
        update();
    }

    @Override
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        super.renderTitle(graphics);
        graphics.centeredText(font, title, width / 2, 32, 0xFFFFFFFF);
        graphics.centeredText(font, hint, width / 2, height / 2 - 24, 0xFFC9C9C9);
    }

    private void update() {
        // Guards calls made before init has created the button.
        if (save != null) save.active = !busy && valid.test(value);
    }

    private void save() {
        if (busy || !valid.test(value)) return;
        busy = true;
        update();
        try {
            // The completion is moved onto the client thread with Minecraft.execute, so busy and
            // the widgets are only changed there, whatever thread finishes the future.
            submit.apply(value).whenComplete((result, error) -> Minecraft.getInstance().execute(() -> {
                busy = false;
                update();
                if (error != null) {
                    showToast(BedrockRealmsError.describe(error));
                    return;
                }
                // The screen closes only if it is still the one shown, so a player who has already
                // left is not pulled back; the success action runs either way.
                if (minecraft.gui.screen() == this) onClose();
                success.run();
            }));
        } catch (RuntimeException error) {
            busy = false;
            update();
            showToast(BedrockRealmsError.describe(error));
        }
    }
}
