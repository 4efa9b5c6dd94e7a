// Stand-in for the game's NBT tags: typed values written in the binary tag format (a type byte per tag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_END = 0;
    byte TAG_INT = 3;
    byte TAG_BYTE_ARRAY = 7;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_LONG_ARRAY = 12;

    byte getId();

    /** Writes the payload, without the type byte or a name. */
    void write(DataOutput out) throws IOException;

    Tag copy();
}
