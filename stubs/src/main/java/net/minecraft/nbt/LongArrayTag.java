// Stand-in for the game's NBT long array tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Equality compares array identity; the game's LongArrayTag compares contents.
 */
public record LongArrayTag(long[] value) implements Tag {
    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (long v : value) {
            out.writeLong(v);
        }
    }

    @Override
    public Tag copy() {
        return new LongArrayTag(value.clone());
    }
}
