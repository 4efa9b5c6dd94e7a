// Stand-in for the game's chunk position (16x16 columns).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public int getMinBlockX() {
        return x << 4;
    }

    public int getMinBlockZ() {
        return z << 4;
    }

    /** X in the high 32 bits, z in the low 32. */
    public long toLong() {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public static ChunkPos containing(int blockX, int blockZ) {
        return new ChunkPos(blockX >> 4, blockZ >> 4);
    }
}
