/*
 * Checks that look handles reproduce ARGB colours. Each LookSpaces.Space operation on handles must
 * resolve, through LookResolver, to what ColorSpace.ARGB gives for the resolved inputs, at random
 * positions. The second test downsamples sixteen level-0 twin tiles in both forms through two
 * levels and compares the resolved look tile with the ARGB tile array by array. child builds each
 * twin pair: the two tiles share heights, water, material and light arrays, and differ only in
 * colour form.
 */
package dev.quanovan.lod.color;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovan.lod.ColumnTile;
import dev.quanovan.lod.LookTiles;
import dev.quanovan.lod.TileDownsampler;
import dev.quanovan.lod.TileKey;
import dev.quanovan.lod.TileSource;

import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class LookSpacesTest {
    private static final TestBases BASES = new TestBases();
    private static final ColorSpace ARGB = ColorSpace.ARGB;

    @Test
    void everyOperationResolvesToItsArgbResult() {
        LookTable table = new LookTable(1 << 12);
        LookSpaces.Space space = new LookSpaces(table).forLevel(0);
        LookResolver resolver = new LookResolver(table, BASES);
        // A fixed seed makes every round repeatable.
        Random random = new Random(3);
        // Handle 0 (no colour) among the inputs, and one look that changes with the position.
        int[] looks = new int[12];
        for (int i = 1; i < looks.length; i++) {
            looks[i] = space.base(i == 11 ? TestBases.POSITIONAL : i % 5, i / 5);
        }
        for (int round = 0; round < 300; round++) {
            int x = random.nextInt(512) - 256, z = random.nextInt(512) - 256;
            int a = looks[random.nextInt(looks.length)], b = looks[random.nextInt(looks.length)];
            // Inputs and results are resolved at the same x and z, so the positional look compares
            // consistently.
            int ca = resolver.resolve(a, x, z), cb = resolver.resolve(b, x, z);
            float t = random.nextFloat();
            assertEquals(ARGB.shade(ca, t), resolver.resolve(space.shade(a, t), x, z));
            assertEquals(ARGB.blend(ca, cb), resolver.resolve(space.blend(a, b), x, z));
            assertEquals(ARGB.opaque(ca), resolver.resolve(space.opaque(a), x, z));
            assertEquals(ARGB.lerp(ca, cb, t), resolver.resolve(space.lerp(a, b, t), x, z));
            // Only handle 0 counts as not visible.
            assertEquals(a != 0, space.visible(a));
            int count = 1 + random.nextInt(4);
            int[] vines = new int[count], vineColors = new int[count];
            float[] coverages = new float[count];
            ColorSpace.Mean argbMean = ARGB.mean(), lookMean = space.mean();
            for (int k = 0; k < count; k++) {
                // Drawing from 1 upward keeps handle 0 out of the vine inputs.
                vines[k] = looks[1 + random.nextInt(looks.length - 1)];
                vineColors[k] = resolver.resolve(vines[k], x, z);
                coverages[k] = random.nextFloat();
                argbMean.add(vineColors[k]);
                lookMean.add(vines[k]);
            }
            int open = random.nextInt(5);
            assertEquals(ARGB.vineTint(ca, vineColors, coverages, count, open),
                    resolver.resolve(space.vineTint(a, vines, coverages, count, open), x, z));
            // Both means must also agree on how many inputs they counted.
            assertEquals(argbMean.mean(), resolver.resolve(lookMean.mean(), x, z));
            assertEquals(argbMean.opaqueMean(), resolver.resolve(lookMean.opaqueMean(), x, z));
            assertEquals(argbMean.count(), lookMean.count());
        }
        // A blend with a positional input is positional; a shade of a fixed base is not.
        int mixed = space.blend(looks[1], looks[11]);
        assertTrue(resolver.positional(mixed));
        assertFalse(resolver.positional(space.shade(looks[1], 0.5f)));
        assertEquals(LookTable.BASE, table.kind(looks[11]));
        // Interning: the same operation twice is one look.
        int size = table.size();
        // Repeating the same blend returns the same handle and adds nothing to the table.
        assertEquals(mixed, space.blend(looks[1], looks[11]));
        assertEquals(size, table.size());
    }

    @Test
    void aTileDownsampledInLooksResolvesToTheArgbTile() {
        // The table is large because it interns the looks of sixteen 4096-cell children plus every
        // downsampled result.
        LookTable table = new LookTable(1 << 20);
        LookSpaces spaces = new LookSpaces(table);
        LookSpaces.Space space = spaces.forLevel(0);
        Random random = new Random(11);
        // Root is level 2, so root.child(p).child(c) gives sixteen level-0 tiles, folded first
        // into four level-1 parents and then into the root.
        TileKey root = new TileKey(2, -1, 3);
        ColumnTile[] argbParents = new ColumnTile[4], lookParents = new ColumnTile[4];
        for (int p = 0; p < 4; p++) {
            ColumnTile[] argbChildren = new ColumnTile[4], lookChildren = new ColumnTile[4];
            for (int c = 0; c < 4; c++) {
                ColumnTile[] pair = child(root.child(p).child(c), random, space);
                argbChildren[c] = pair[0];
                lookChildren[c] = pair[1];
            }
            argbParents[p] = TileDownsampler.downsample(root.child(p), argbChildren, 1);
            // The look downsample is given the space of the level it produces: 1 here, 2 for the
            // root.
            lookParents[p] = TileDownsampler.downsample(root.child(p), lookChildren, 1, spaces.forLevel(1));
        }
        ColumnTile argb = TileDownsampler.downsample(root, argbParents, 1);
        ColumnTile looks = TileDownsampler.downsample(root, lookParents, 1, spaces.forLevel(2));
        ColumnTile resolved = LookTiles.resolve(looks, new LookResolver(table, BASES));

        assertArrayEquals(argb.surfaceArray(), resolved.surfaceArray());
        assertArrayEquals(argb.surfaceColorArray(), resolved.surfaceColorArray());
        assertArrayEquals(argb.waterColorArray(), resolved.waterColorArray());
        assertArrayEquals(argb.runs().groundColor(), resolved.runs().groundColor());
        assertArrayEquals(argb.tops().color(), resolved.tops().color());
        // Every handle the tile uses is collected once.
        int[] handles = LookTiles.handles(looks);
        assertEquals(handles.length, Arrays.stream(handles).distinct().count());
        // Handle 0 must never appear, and every handle must already exist in the table.
        assertTrue(Arrays.stream(handles).allMatch(h -> h > 0 && h < table.size()));
    }

    /// A level-0 tile in ARGB and in looks: random heights, colours, water, split columns and tops.
    private static ColumnTile[] child(TileKey key, Random random, LookSpaces.Space space) {
        // 4096 cells make one 64 x 64 tile.
        short[] surface = new short[4096], water = new short[4096];
        // Row 0 holds ARGB colours and row 1 holds look handles; color writes both at once.
        int[][] surfaceColor = new int[2][4096], waterColor = new int[2][4096];
        byte[] material = new byte[4096], light = new byte[4096];
        // Each form gets its own runs and tops, and the split loop writes the same bottoms and
        // grounds into both.
        ColumnTile.Runs[] runs = {ColumnTile.Runs.allOneRun(), ColumnTile.Runs.allOneRun()};
        ColumnTile.Tops[] tops = {ColumnTile.Tops.empty(), ColumnTile.Tops.empty()};
        Arrays.fill(water, Short.MIN_VALUE);
        for (int i = 0; i < 4096; i++) {
            surface[i] = (short) (60 + random.nextInt(8));
            material[i] = (byte) (1 + random.nextInt(2));
            light[i] = 15;
            color(surfaceColor, i, random.nextInt(5), random, space);
            // One cell in four gets water at 70, coloured from source 2 or 3, the two translucent
            // palette entries.
            if (random.nextInt(4) == 0) {
                water[i] = 70;
                color(waterColor, i, 2 + random.nextInt(2), random, space);
            }
            // One cell in three is split. Its bottom is three below the surface, and its ground
            // equals the bottom on even indices and sits four lower on odd ones.
            if (random.nextInt(3) == 0) {
                short bottom = (short) (surface[i] - 3);
                for (ColumnTile.Runs r : runs) {
                    r.bottom()[i] = bottom;
                    r.ground()[i] = (short) (i % 2 == 0 ? bottom : bottom - 4);
                }
                color(new int[][] {runs[0].groundColor(), runs[1].groundColor()}, i, random.nextInt(5), random, space);
                // Half of the split cells also get a top colour.
                if (random.nextBoolean()) {
                    color(new int[][] {tops[0].color(), tops[1].color()}, i, random.nextInt(5), random, space);
                }
            }
        }
        ColumnTile[] pair = new ColumnTile[2];
        for (int form = 0; form < 2; form++) {
            pair[form] = new ColumnTile(key, -64, surface, water, surfaceColor[form], waterColor[form], material,
                    light, runs[form], null, tops[form], TileSource.NOISE, 1);
        }
        return pair;
    }

    /**
     * One random biome is drawn for both forms. Sources here are 0..4, never POSITIONAL, so
     * reading the ARGB base at position 0, 0 matches the look at any position.
     */
    private static void color(int[][] forms, int i, int source, Random random, LookSpaces.Space space) {
        int biome = random.nextInt(3);
        forms[0][i] = BASES.color(source, biome, 0, 0);
        forms[1][i] = space.base(source, biome);
    }
}
