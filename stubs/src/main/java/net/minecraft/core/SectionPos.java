// Stand-in for the game's section position: a 16x16x16 section by section coordinates.
package net.minecraft.core;

public record SectionPos(int x, int y, int z) {
    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }
}
