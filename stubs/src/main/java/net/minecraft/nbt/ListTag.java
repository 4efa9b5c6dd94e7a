// Stand-in for the game's NBT list tag: tags of one type, in order.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ListTag implements Tag, Iterable<Tag> {
    private final List<Tag> items = new ArrayList<>();

    /** Adds {@code tag}; every element must have the type of the first. */
    public boolean add(Tag tag) {
        if (!items.isEmpty() && items.getFirst().getId() != tag.getId()) {
            throw new IllegalArgumentException("List of type " + items.getFirst().getId() + " cannot hold type "
                    + tag.getId());
        }
        return items.add(tag);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The type of the elements, or {@link #TAG_END} for an empty list. */
    public byte elementType() {
        return items.isEmpty() ? TAG_END : items.getFirst().getId();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType());
        out.writeInt(items.size());
        for (Tag item : items) {
            item.write(out);
        }
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag item : items) {
            copy.items.add(item.copy());
        }
        return copy;
    }

    @Override
    public Iterator<Tag> iterator() {
        return items.iterator();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
