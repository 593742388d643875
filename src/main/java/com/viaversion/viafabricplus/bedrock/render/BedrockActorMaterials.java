/*
 * Groups an actor's bones by the material whose name pattern matches them. Patterns are simple
 * globs in which '*' matches any run of characters.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class BedrockActorMaterials {
    private BedrockActorMaterials() {
    }

    /**
     * Every pattern is checked, so the last matching entry in the map's iteration order wins.
     * Bones that match nothing are grouped under the empty string. Groups keep the order in which
     * their first bone appeared, and each group comes back as an unmodifiable set.
     */
    public static Map<String, Set<String>> partition(final Iterable<String> bones, final Map<String, String> materials) {
        final Map<String, Set<String>> result = new LinkedHashMap<>();
        for (final String bone : bones) {
            String material = "";
            for (final Map.Entry<String, String> selection : materials.entrySet()) {
                if (matches(selection.getKey(), bone)) material = selection.getValue();
            }
            result.computeIfAbsent(material, s -> new LinkedHashSet<>()).add(bone);
        }
        result.replaceAll((material, selected) -> Set.copyOf(selected));
        return result;
    }

    /**
     * Only '*' is special. On a mismatch, the loop returns to the character after the last star
     * and retries with the bone shifted by one. For example, "*arm" against "leftarm" moves the
     * retry point until "arm" lines up. Stars at the pattern's end match nothing, so "leg*"
     * accepts "leg".
     */
    static boolean matches(final String pattern, final String bone) {
        int p = 0;
        int b = 0;
        int star = -1;
        int retry = 0;
        while (b < bone.length()) {
            if (p < pattern.length() && pattern.charAt(p) == bone.charAt(b)) {
                p++;
                b++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                retry = b;
            } else if (star == -1) {
                return false;
            } else {
                p = star + 1;
                b = ++retry;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') p++;
        return p == pattern.length();
    }
}
