package dev.quanovan.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.color.ColorSpace;
import dev.quanovan.lod.color.LookSpaces;
import dev.quanovan.lod.color.LookTable;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LookStoreTest {
    /// Interns the same looks in the same order: a base pair, their mean, a shade of it.
    private static int[] looks(LookTable table) {
        LookSpaces.Space space = new LookSpaces(table).forLevel(0);
        int a = space.base(3, 1), b = space.base(4, 2);
        ColorSpace.Mean mean = space.mean();
        mean.add(a);
        mean.add(b);
        return new int[] {a, b, space.shade(mean.opaqueMean(), 0.5f)};
    }

    @Test
    void aReopenedStoreHasTheSameLooks(@TempDir Path dir) throws IOException {
        List<String> log = new ArrayList<>();
        LookStore store = LookStore.open(dir, 42, log::add);
        LookSpaces.Space space = new LookSpaces(store.table()).forLevel(0);
        int first = space.base(7, 7);
        store.persistUpTo(first);
        int[] handles = looks(store.table());
        int size = store.table().size();
        Path tiles = store.tilesDirectory();
        // Closing appends what is not on disk yet.
        store.close();
        // An append cut short: its length says more bytes than follow.
        Files.write(dir.resolve(LookStore.FILE), ByteBuffer.allocate(7).putInt(1000).array(),
                StandardOpenOption.APPEND);

        LookStore again = LookStore.open(dir, 42, log::add);
        assertEquals(size, again.table().size());
        assertEquals(tiles, again.tilesDirectory());
        assertEquals(LookTable.BASE, again.table().kind(first));
        // The same looks intern to the same handles, so nothing new is added.
        assertEquals(first, new LookSpaces(again.table()).forLevel(0).base(7, 7));
        assertArrayEquals(handles, looks(again.table()));
        assertEquals(size, again.table().size());
        int added = new LookSpaces(again.table()).forLevel(0).base(9, 9);
        again.persistUpTo(added);
        int grown = again.table().size();
        again.close();

        // The torn tail was cut, so the record appended after it replays too.
        LookStore third = LookStore.open(dir, 42, log::add);
        assertEquals(grown, third.table().size());
        assertEquals(added, new LookSpaces(third.table()).forLevel(0).base(9, 9));
        assertTrue(log.isEmpty(), log::toString);
        third.close();

        // Other block or biome ids: an empty table under a new epoch.
        Files.createDirectories(tiles);
        LookStore other = LookStore.open(dir, 43, log::add);
        assertEquals(1, other.table().size());
        assertNotEquals(tiles, other.tilesDirectory());
        assertEquals(1, log.size());
        other.close();
    }
}
