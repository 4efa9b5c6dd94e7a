package dev.quanovan.lod.color;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.util.function.Consumer;

/**
 * Interns definitions read from elsewhere into a {@link LookTable}, keeping the map from their
 * numbering to the table's.
 */
public final class LookImport {
    private final LookTable table;
    private final Int2IntOpenHashMap handles = new Int2IntOpenHashMap();

    private LookImport(LookTable table) {
        this.table = table;
    }

    /** Runs {@code body} with a sink that interns what it is given into {@code table}; returns the map. */
    public static LookImport intoWith(LookTable table, Consumer<LookCodec.Sink> body) {
        LookImport looks = new LookImport(table);
        body.accept(looks::define);
        return looks;
    }

    /** The table's handle for an imported handle; 0 for 0 and for a handle not imported. */
    public int map(int importedHandle) {
        return handles.get(importedHandle);
    }

    private void define(int handle, int[] definition) {
        for (int i = 1; i < definition.length; i++) {
            int used = definition[i];
            if (LookTable.refers(definition, i) && used != 0) {
                int mapped = handles.get(used);
                if (mapped == 0) {
                    throw new IllegalArgumentException("Look " + handle + " uses look " + used + ", not imported");
                }
                definition[i] = mapped;
            }
        }
        handles.put(handle, table.intern(definition));
    }
}
