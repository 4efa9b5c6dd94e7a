// Stand-in for the game's built-in registries: the blocks, which the stand-in Blocks class fills.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);

    static {
        // Registering the blocks fills BLOCK, whichever of the two classes is touched first.
        Blocks.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
