/*
 * Caption display lengths in milliseconds, from 1.5 to 6 seconds, exposed through millis.
 */
package com.viaversion.viafabricplus.bedrock.settings;

public enum CaptionDuration {
    SHORT(1500),
    NORMAL(3000),
    LONG(6000);

    private final int millis;

    CaptionDuration(final int millis) {
        this.millis = millis;
    }

    public int millis() {
        return millis;
    }
}
