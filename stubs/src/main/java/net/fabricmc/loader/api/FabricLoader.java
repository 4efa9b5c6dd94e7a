// Stand-in for Fabric Loader's FabricLoader: the game and config directories and the mods on the class path.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.impl.ModFile;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The directory the game runs in: {@code -Dfabric.gameDir}, else the working directory. */
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath().normalize();
    }

    /** {@code config/} in the game directory, created when missing. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create " + dir, e);
        }
    }

    /** Whether a mod with this id has a fabric.mod.json on the class path. */
    public boolean isModLoaded(String id) {
        return ModFile.onClassPath().stream().anyMatch(mod -> mod.id().equals(id));
    }
}
