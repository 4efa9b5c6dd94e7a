// Stand-in for the game's id maps: values numbered from 0, looked up both ways.
package net.minecraft.core;

public interface IdMap<T> extends Iterable<T> {
    /** The id of {@code value}, or -1 when it has none. */
    int getId(T value);

    /** The value with {@code id}, or null. */
    T byId(int id);

    int size();
}
