/*
 * Stand-in for Minecraft's Options (plain stand-in of the host, see README).
 */
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(final CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
