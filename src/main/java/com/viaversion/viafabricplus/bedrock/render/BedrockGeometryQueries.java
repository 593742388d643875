package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.cube.converter.util.element.Position3V;

/// The Molang queries a geometry answers by itself, in Bedrock model coordinates (pixels, y up):
/// `query.get_default_bone_pivot(bone, axis)` (the bone's pivot as declared) and
/// `query.get_locator_offset(locator, axis)` (the locator's declared offset). Names are matched ignoring case, as
/// Bedrock does; an unknown name or axis answers 0.
public final class BedrockGeometryQueries {
    private BedrockGeometryQueries() {
    }

    /**
     * Without locator offsets, every get_locator_offset query answers 0.
     */
    public static Map<String, Object> of(final BedrockGeometryModel geometry) {
        return of(geometry, Map.of());
    }

    public static Map<String, Object> of(
            final BedrockGeometryModel geometry,
            final Map<String, BedrockBoneAnimation.Vector> locatorOffsets
    ) {
        final Map<String, BedrockBoneAnimation.Vector> pivots = new HashMap<>();
        for (final Parent bone : geometry.getParents()) {
            final Position3V pivot = bone.getPivot();
            // The first bone of a name wins, as it does when the geometry is built.
            pivots.putIfAbsent(key(bone.getName()), new BedrockBoneAnimation.Vector(pivot.getX(), pivot.getY(), pivot.getZ()));
        }
        final Map<String, BedrockBoneAnimation.Vector> offsets = new HashMap<>();
        // Locators follow the same first-wins rule after lowercasing, so of two names differing
        // only in case, the one the caller's map iterates first wins.
        locatorOffsets.forEach((name, offset) -> offsets.putIfAbsent(key(name), offset));
        // The queries capture immutable copies, so the working maps are never seen or changed
        // after this point.
        final Map<String, BedrockBoneAnimation.Vector> bones = Map.copyOf(pivots);
        final Map<String, BedrockBoneAnimation.Vector> locators = Map.copyOf(offsets);
        return Map.of(
                "get_default_bone_pivot", (BedrockActorAnimation.Query) arguments -> component(bones, arguments),
                "get_locator_offset", (BedrockActorAnimation.Query) arguments -> component(locators, arguments)
        );
    }

    /// The axis (0 x, 1 y, 2 z) of the named vector: arguments are the name and the axis.
    private static Float component(final Map<String, BedrockBoneAnimation.Vector> vectors, final List<Object> arguments) {
        // A wrong argument count or type answers 0 instead of failing the expression.
        if (arguments.size() != 2 || !(arguments.get(0) instanceof final String name) || !(arguments.get(1) instanceof final Number axis)) {
            return 0.0F;
        }
        final BedrockBoneAnimation.Vector vector = vectors.get(key(name));
        // The axis must be a whole number: 1.0 reads y, but 1.5 answers 0 instead of truncating to
        // 1. NaN also answers 0, since NaN never equals itself.
        if (vector == null || axis.doubleValue() != Math.rint(axis.doubleValue())) {
            return 0.0F;
        }
        return switch (axis.intValue()) {
            case 0 -> vector.x();
            case 1 -> vector.y();
            case 2 -> vector.z();
            default -> 0.0F;
        };
    }

    private static String key(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
