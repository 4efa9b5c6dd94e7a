// Stand-in for the game's biomes: a climate (temperature) and the colours it gives grass, foliage and
// water. Colours are RGB; grass in a patterned biome varies between two colours by position.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public final class Biome {
    /** Below this temperature snow falls and water freezes. */
    private static final float SNOW_TEMPERATURE = 0.15F;
    /** Air cools by this much per block above the cooling start, which lies this far above sea level. */
    private static final float COOLING_PER_BLOCK = 0.0016F;
    private static final int COOLING_START = 20;

    private final float temperature;
    private final int grassColor;
    private final int patternGrassColor;
    private final int foliageColor;
    private final int waterColor;

    public Biome(float temperature, int grassColor, int foliageColor, int waterColor) {
        this(temperature, grassColor, grassColor, foliageColor, waterColor);
    }

    /** A biome whose grass alternates between {@code grassColor} and {@code patternGrassColor} in patches. */
    public Biome(float temperature, int grassColor, int patternGrassColor, int foliageColor, int waterColor) {
        this.temperature = temperature;
        this.grassColor = grassColor & 0xFFFFFF;
        this.patternGrassColor = patternGrassColor & 0xFFFFFF;
        this.foliageColor = foliageColor & 0xFFFFFF;
        this.waterColor = waterColor & 0xFFFFFF;
    }

    /** The temperature at {@code pos}: the base, cooling with height well above sea level. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        int above = pos.getY() - (seaLevel + COOLING_START);
        return above > 0 ? temperature - above * COOLING_PER_BLOCK : temperature;
    }

    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) {
        return getTemperature(pos, seaLevel) < SNOW_TEMPERATURE;
    }

    /** Whether grass colour depends on the position, not on the biome alone. */
    public boolean grassColorVaries() {
        return grassColor != patternGrassColor;
    }

    public int getGrassColor(double x, double z) {
        if (!grassColorVaries()) {
            return grassColor;
        }
        return Math.sin(x / 23.0) * Math.cos(z / 29.0) > 0.2 ? patternGrassColor : grassColor;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    public int getWaterColor() {
        return waterColor;
    }
}
