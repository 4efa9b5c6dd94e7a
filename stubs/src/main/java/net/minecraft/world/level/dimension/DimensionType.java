// Stand-in for the game's dimension types: whether the sky lights the dimension, and its vertical range.
// Each dimension keeps its saves in its own folder under the world folder.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasSkyLight, int minY, int height) {
    public static final DimensionType OVERWORLD = new DimensionType(true, -64, 384);
    public static final DimensionType NETHER = new DimensionType(false, 0, 256);
    public static final DimensionType END = new DimensionType(false, 0, 256);

    /** The overworld saves in the world folder itself, any other dimension in dimensions/namespace/path. */
    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension == Level.OVERWORLD) {
            return worldFolder;
        }
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace())
                .resolve(dimension.identifier().getPath());
    }
}
