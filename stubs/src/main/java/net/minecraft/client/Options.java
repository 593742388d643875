/*
 * Stand-in for Minecraft's Options (plain stand-in of the host, see README). Key codes are SDL scancodes; mouse
 * button 1 is the primary button, 3 the secondary.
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
