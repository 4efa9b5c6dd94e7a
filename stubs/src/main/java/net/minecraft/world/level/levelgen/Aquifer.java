// Stand-in for the game's aquifers: what fills the open parts of the noise (air, or a fluid below its level).
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** The block at a point of this density; null where the generator's default block goes. */
    BlockState computeSubstance(int x, int y, int z, double density);

    /** Open points take the fluid the picker gives, with no local water tables. */
    static Aquifer createDisabled(FluidPicker fluids) {
        return (x, y, z, density) -> density > 0 ? null : fluids.computeFluid(x, y, z).at(y);
    }

    @FunctionalInterface
    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    /** A fluid that fills open space below {@code fluidLevel}. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
