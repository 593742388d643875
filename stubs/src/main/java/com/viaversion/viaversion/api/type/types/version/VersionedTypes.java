/*
 * Stand-in for ViaVersion's VersionedTypes (small working replacement, see README): the codecs of each Java version.
 */
package com.viaversion.viaversion.api.type.types.version;

public final class VersionedTypes {
    public static final Types26_3 V26_3 = new Types26_3();

    private VersionedTypes() {
    }
}
