/*
 * Replacement of extended ViaBedrock's NativeItemStackData, written from the mod's calls: the Bedrock item stack the
 * translator keeps in a Java item's custom data ("viabedrock:item_stack": {version: 3, user_data: {...}}); only the
 * snapshot version and the Bedrock item's user data (its NBT tag) are read.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.Tag;

public record NativeItemStackData(int version, CompoundTag userData) {
    /// The snapshot version this reads.
    public static final int VERSION = 3;

    public NativeItemStackData {
        userData = userData == null ? new CompoundTag() : userData.copy();
    }

    /// A copy of the user data (empty when the item has none).
    @Override
    public CompoundTag userData() {
        return userData.copy();
    }

    /// The snapshot a retained stack tag holds, null when it is of another snapshot version; IllegalArgumentException
    /// when its entries have the wrong types.
    public static NativeItemStackData fromTag(final CompoundTag tag) {
        if (tag == null || !(tag.get("version") instanceof final IntTag version)) {
            throw new IllegalArgumentException("Retained item stack has no version");
        }
        if (version.intValue() != VERSION) {
            return null;
        }
        final Tag userData = tag.get("user_data");
        if (userData != null && !(userData instanceof CompoundTag)) {
            throw new IllegalArgumentException("Retained item stack user data is no compound");
        }
        return new NativeItemStackData(version.intValue(), (CompoundTag) userData);
    }
}
