/*
 * Stand-in for Minecraft's Options (plain stand-in of the host, see README). Key codes are SDL scancodes.
 */
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 225);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(final CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
