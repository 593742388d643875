package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Locale;
import java.util.UUID;

/// The limbs an arm or leg piece is worn on. A persona recipe id is `<pack uuid>` with an optional suffix; built-in
/// pieces end in `/d` and can be worn on one side only, as `/dl` (left) or `/dr` (right). Other pieces (owned, `/f`
/// free, `/e` emotes) have no side form and are worn on both sides.
public enum BedrockLimbSide {
    /**
     * The masks are bits, and BOTH (3) is LEFT (1) | RIGHT (2), which fromMask relies on.
     */
    LEFT(1, "l", "Left"),
    RIGHT(2, "r", "Right"),
    BOTH(3, "", "");

    private final int mask;
    private final String suffix;
    private final String packetPrefix;

    BedrockLimbSide(final int mask, final String suffix, final String packetPrefix) {
        this.mask = mask;
        this.suffix = suffix;
        this.packetPrefix = packetPrefix;
    }

    /// The side bits of this side: 1 left, 2 right.
    public int mask() {
        return mask;
    }

    /// The side a recipe id is worn on; ids without a side suffix (or with one this enum does not know) are both.
    public static BedrockLimbSide fromRecipe(final String recipeId) {
        final String suffix = suffix(recipeId);
        if (suffix == null || suffix.isEmpty()) return BOTH;
        return switch (suffix) {
            case "dl" -> LEFT;
            case "dr" -> RIGHT;
            default -> BOTH;
        };
    }

    public static BedrockLimbSide fromMask(final int mask) {
        // Only the low two bits count. For example 5 reads as LEFT, while 0 or 4 (no side bit) is
        // rejected.
        return switch (mask & 3) {
            case 1 -> LEFT;
            case 2 -> RIGHT;
            case 3 -> BOTH;
            default -> throw new IllegalArgumentException("A limb side needs at least one side");
        };
    }

    /// Whether the recipe id is a built-in piece, the only ones with a side form.
    public static boolean supportsSides(final String recipeId) {
        final String suffix = suffix(recipeId);
        if (suffix == null) return false;
        try {
            // The part before the first slash must parse as a UUID, so "abc/d" has no side form.
            UUID.fromString(recipeId.split("/", 2)[0]);
        } catch (final IllegalArgumentException invalid) {
            return false;
        }
        return switch (suffix) {
            // The suffix is already lower-cased, so "/DL" counts as well.
            case "d", "dl", "dr" -> true;
            default -> false;
        };
    }

    /// The recipe id for this side: a built-in id re-suffixed as `/dl`, `/dr` or `/d`; any other id is only worn
    /// on both sides and is kept as it is.
    public String recipe(final String id) {
        // Any built-in side form can be re-sided. Example: "<uuid>/dl" becomes "<uuid>/dr" for
        // RIGHT and "<uuid>/d" for BOTH.
        if (supportsSides(id)) return id.split("/", 2)[0] + "/d" + suffix;
        if (this == BOTH) return id;
        throw new IllegalArgumentException("Only built-in pieces can be worn on one side");
    }

    /// The persona piece type sent for an arm or leg claim worn on this side, e.g. `LeftArm` or `Legs`.
    public String packetType(final String claim) {
        final String limb = switch (claim) {
            case "persona_arms" -> "Arm";
            case "persona_legs" -> "Leg";
            default -> throw new IllegalArgumentException("Only arm and leg pieces have sides: " + claim);
        };
        // BOTH gives the plural ("Arms", "Legs"); LEFT and RIGHT prefix the singular ("LeftArm").
        return this == BOTH ? limb + "s" : packetPrefix + limb;
    }

    /// The lower-case part after the first `/`, the empty string when there is none, or null for no id.
    private static String suffix(final String recipeId) {
        if (recipeId == null || recipeId.isEmpty()) return null;
        final int separator = recipeId.indexOf('/');
        // Only the first slash splits, so "a/b/c" has the suffix "b/c", which matches no side.
        return separator < 0 ? "" : recipeId.substring(separator + 1).toLowerCase(Locale.ROOT);
    }
}
