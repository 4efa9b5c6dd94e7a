// Stand-in for the game's server: a world folder with its levels (overworld, nether, end), the registries
// they share, and saving on stop.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    public static final int SEA_LEVEL = 63;

    private final Path worldFolder;
    private final RegistryAccess registries = RegistryAccess.builtin();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();

    public MinecraftServer(Path worldFolder, long seed) {
        this.worldFolder = worldFolder;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, DimensionType.OVERWORLD, SEA_LEVEL, seed));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, DimensionType.NETHER, 32, seed));
        levels.put(Level.END, new ServerLevel(this, Level.END, DimensionType.END, 0, seed));
    }

    public RegistryAccess registryAccess() {
        return registries;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    /** Saves every level's chunks and closes their storage. */
    public void stopServer() {
        List<IOException> failures = new ArrayList<>();
        for (ServerLevel level : levels.values()) {
            try {
                level.getChunkSource().close();
            } catch (IOException e) {
                failures.add(e);
            }
        }
        if (!failures.isEmpty()) {
            throw new UncheckedIOException(failures.getFirst());
        }
    }
}
