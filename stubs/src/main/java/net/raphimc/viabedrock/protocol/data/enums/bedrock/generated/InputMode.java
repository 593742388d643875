/*
 * Replacement of extended ViaBedrock's generated InputMode, written from the mod's calls: the Bedrock client's input
 * modes with their protocol values.
 */
package net.raphimc.viabedrock.protocol.data.enums.bedrock.generated;

public enum InputMode {
    Undefined(0),
    Mouse(1),
    Touch(2),
    GamePad(3);

    private final int value;

    InputMode(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
