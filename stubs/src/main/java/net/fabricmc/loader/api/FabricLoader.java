// Stand-in for Fabric Loader's FabricLoader: the game and config directories and the mods on the class path.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * One instance of every class the mods on the class path name under {@code key} in their
     * {@code entrypoints}, in class path order.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModFile mod : ModFile.onClassPath()) {
            if (!mod.json().has("entrypoints") || !mod.json().getAsJsonObject("entrypoints").has(key)) {
                continue;
            }
            for (JsonElement name : mod.json().getAsJsonObject("entrypoints").getAsJsonArray(key)) {
                try {
                    Class<?> entry = Class.forName(name.getAsString(), true, Thread.currentThread().getContextClassLoader());
                    entrypoints.add(type.cast(entry.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new IllegalStateException("Mod " + mod.id() + " has no usable " + key + " entrypoint "
                            + name.getAsString(), e);
                }
            }
        }
        return entrypoints;
    }

    /** Whether a mod with this id has a fabric.mod.json on the class path. */
    public boolean isModLoaded(String id) {
        return ModFile.onClassPath().stream().anyMatch(mod -> mod.id().equals(id));
    }
}
