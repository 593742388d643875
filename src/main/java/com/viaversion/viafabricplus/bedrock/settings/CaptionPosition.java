/*
 * The two screen corners where captions can be placed.
 */
package com.viaversion.viafabricplus.bedrock.settings;

public enum CaptionPosition {
    TOP_RIGHT,
    BOTTOM_RIGHT
}
