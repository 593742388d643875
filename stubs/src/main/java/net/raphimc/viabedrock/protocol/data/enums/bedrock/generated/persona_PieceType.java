/*
 * Replacement of extended ViaBedrock's generated persona_PieceType enum, written from the mod's calls: Bedrock's
 * persona piece types as named on the wire (CamelCase, "High_Pants"), with their values, which are also the order in
 * which pieces are layered.
 */
package net.raphimc.viabedrock.protocol.data.enums.bedrock.generated;

public enum persona_PieceType {
    Unknown(0),
    Skeleton(1),
    Body(2),
    Skin(3),
    Bottom(4),
    Feet(5),
    Dress(6),
    Top(7),
    High_Pants(8),
    Hands(9),
    Outerwear(10),
    FacialHair(11),
    Mouth(12),
    Eyes(13),
    Hair(14),
    Hood(15),
    Back(16),
    FaceAccessory(17),
    Head(18),
    Legs(19),
    LeftLeg(20),
    RightLeg(21),
    Arms(22),
    LeftArm(23),
    RightArm(24),
    Capes(25),
    ClassicSkin(26),
    Emote(27);

    private final int value;

    persona_PieceType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
