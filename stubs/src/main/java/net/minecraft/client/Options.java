/*
 * Stand-in for Minecraft's Options (plain stand-in of the host, see README). Key codes are SDL scancodes; mouse
 * button 1 is the primary button, 3 the secondary. Defaults: brightness 0.5, darkness effect scale 1, lightning
 * flashes shown, fancy clouds, view bobbing on; the text background shows at the opacity given unless set otherwise.
 */
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", 1);
    public final KeyMapping keyUse = new KeyMapping("key.use", 3);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 8);
    public ChatVisibility chatVisibility = ChatVisibility.FULL;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>(0.0);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5);
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>(1.0);
    private final OptionInstance<Boolean> hideLightningFlash = new OptionInstance<>(false);
    private final OptionInstance<CloudStatus> cloudStatus = new OptionInstance<>(CloudStatus.FANCY);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Boolean> backgroundForChatOnly = new OptionInstance<>(true);
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>(1.0);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(final CameraType cameraType) {
        this.cameraType = cameraType;
    }

    /// In chunks.
    public OptionInstance<Integer> renderDistance() {
        return renderDistance;
    }

    /// The render distance the world is drawn to (the server sets no smaller one on the host).
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /// How much speed and effects widen or narrow the field of view (0 to 1).
    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Double> gamma() {
        return gamma;
    }

    public OptionInstance<Double> darknessEffectScale() {
        return darknessEffectScale;
    }

    public OptionInstance<Boolean> hideLightningFlash() {
        return hideLightningFlash;
    }

    public OptionInstance<CloudStatus> cloudStatus() {
        return cloudStatus;
    }

    public CloudStatus getCloudStatus() {
        return cloudStatus.get();
    }

    public OptionInstance<Boolean> bobView() {
        return bobView;
    }

    public OptionInstance<Boolean> backgroundForChatOnly() {
        return backgroundForChatOnly;
    }

    /// The black of a text background (ARGB): at the opacity given, or the text background option's everywhere when
    /// not kept for the chat only.
    public int getBackgroundColor(final float defaultOpacity) {
        final double opacity = backgroundForChatOnly.get() ? defaultOpacity : textBackgroundOpacity.get();
        return (int) Math.round(opacity * 255.0) << 24;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }

    public OptionInstance<Double> textBackgroundOpacity() {
        return textBackgroundOpacity;
    }

    /// Which chat messages are shown: all, only the game's own, or none.
    public enum ChatVisibility {
        FULL, SYSTEM, HIDDEN
    }
}
