package dev.quanovan.net;

import java.nio.charset.StandardCharsets;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A fingerprint of this JVM's block-state and biome registries. A pair of sides that do not assign
 * the same ids must refuse each other's tiles, so the server and client exchange this number in the
 * handshake.
 */
public final class RegistryFingerprint {
    /**
     * The 64-bit FNV-1a offset basis and prime. Changing either changes every fingerprint, so both
     * sides would stop matching.
     */
    private static final long OFFSET = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private RegistryFingerprint() {}

    /** FNV-1a over every block state's id and full state string, and every biome's id and key. */
    public static long of(RegistryAccess registries) {
        long hash = OFFSET;
        int states = 0;
        for (BlockState state : Block.BLOCK_STATE_REGISTRY) {
            hash = mix(hash, Block.getId(state));
            hash = mix(hash, state.toString());
            states++;
        }
        // The state count closes the block section, so a block-state entry cannot pass for a biome
        // entry.
        hash = mix(hash, states);
        Registry<Biome> biomes = registries.lookupOrThrow(Registries.BIOME);
        int count = 0;
        for (Biome biome : biomes) {
            hash = mix(hash, biomes.getId(biome));
            hash = mix(hash, String.valueOf(biomes.getKey(biome)));
            count++;
        }
        return mix(hash, count);
    }

    private static long mix(long hash, int value) {
        // Feeds the four bytes low byte first. For example, 0x01020304 is fed as 04, 03, 02, 01.
        // Both sides must use the same order.
        for (int shift = 0; shift < 32; shift += 8) {
            hash = (hash ^ ((value >>> shift) & 0xFF)) * PRIME;
        }
        return hash;
    }

    private static long mix(long hash, String text) {
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            hash = (hash ^ (b & 0xFF)) * PRIME;
        }
        return (hash ^ 0xFF) * PRIME; // terminator so adjacent entries cannot run together
    }
}
