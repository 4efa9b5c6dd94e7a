// Stand-in for the game's NBT helpers: the data version every saved tag is stamped with.
package net.minecraft.nbt;

import net.minecraft.SharedConstants;

public final class NbtUtils {
    private static final String DATA_VERSION = "DataVersion";

    private NbtUtils() {
    }

    public static CompoundTag addCurrentDataVersion(CompoundTag tag) {
        tag.putInt(DATA_VERSION, SharedConstants.getCurrentVersion().dataVersion().version());
        return tag;
    }

    public static int getDataVersion(CompoundTag tag, int fallback) {
        return tag.getIntOr(DATA_VERSION, fallback);
    }
}
