// Stand-in for the game's NBT String tag.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // Too long a string throws here, while the game's StringTag writes an empty string
        // instead.
        out.writeUTF(value);
    }

    @Override
    public Tag copy() {
        return this;
    }
}
