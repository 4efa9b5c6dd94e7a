package dev.quanovan.config;

import dev.quanovan.VoxelClient;
import dev.quanovan.client.LodSettings;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The live LOD settings for one game run: the values in `config/macos_voxel.json`, the developer
 * `-D` overrides, and the settings that actually take effect, which is the file plus the `-D`
 * overrides.
 *
 * <p>{@link #get()} creates the process-wide store lazily on first use. {@link #load} builds a
 * store for a given file and set of overrides.
 *
 * @see ConfigFile for the file format
 */
public final class ConfigStore {

    /** Told which settings moved after {@link #change} or {@link #restore}. */
    public interface Listener {
        void changed(LodSettings previous, LodSettings current, Set<String> keys);
    }

    /**
     * Volatile so the unlocked fast path in get() sees a fully built store once another thread has
     * installed it.
     */
    private static volatile ConfigStore installed;

    private final Path file;
    private final ConfigFile.Status status;
    private final Set<String> fromFile;
    private final Consumer<String> log;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private LodConfig fileConfig;
    private DevOverrides overrides;
    /**
     * Written only under this store's lock but read without it by current(), settings() and fog().
     * Volatile lets those readers see the latest published values.
     */
    private volatile LodConfig current;
    private volatile LodSettings settings;
    /**
     * Guarded by this store's lock. It is set by every publish and cleared only by a successful
     * save.
     */
    private boolean dirty;

    private ConfigStore(Path file, ConfigFile.Loaded loaded, DevOverrides overrides, Consumer<String> log) {
        this.file = file;
        this.status = loaded.status();
        this.fromFile = loaded.fromFile();
        this.log = log;
        this.fileConfig = loaded.config();
        this.overrides = overrides;
        // The effective config is the file values with the -D values laid over them. It is
        // recomputed the same way in publish.
        this.current = overrides.apply(fileConfig);
        this.settings = LodSettings.of(current, overrides);
    }

    /** Loads the store and, on the first run, writes the defaults to disk. Logs the resolved values. */
    public static ConfigStore load(Path file, DevOverrides overrides, Machine machine, Consumer<String> log) {
        ConfigFile.Loaded loaded = ConfigFile.read(file, machine, log);
        ConfigStore store = new ConfigStore(file, loaded, overrides, log);
        // Defaults are written only when the file was missing. A failed write is logged, and the
        // store still runs on the in-memory defaults.
        if (loaded.status() == ConfigFile.Status.MISSING) {
            try {
                ConfigFile.write(file, loaded.config());
            } catch (IOException | RuntimeException e) {
                log.accept("LOD settings file " + file + " could not be created: " + e);
            }
        }
        log.accept(store.describeSources());
        store.logRadiusClamp();
        return store;
    }

    /** The settings for this process, created from {@code config/macos_voxel.json} on first use. */
    public static ConfigStore get() {
        ConfigStore store = installed;
        if (store != null) {
            return store;
        }
        synchronized (ConfigStore.class) {
            // Checked again under the lock so two racing first callers build only one store.
            if (installed == null) {
                Consumer<String> log = VoxelClient.LOGGER::info;
                installed = load(FabricLoader.getInstance().getConfigDir().resolve("macos_voxel.json"),
                        DevOverrides.fromSystemProperties(log), Machine.current(), log);
            }
            return installed;
        }
    }

    /** The distant fog strength of the settings in effect. */
    public static LodConfig.FogStrength fog() {
        return get().current.distantFog();
    }

    /** The settings in effect: the file plus the `-D` overrides. */
    public LodConfig current() {
        return current;
    }

    /** The renderer-facing view of {@link #current()}. */
    public LodSettings settings() {
        return settings;
    }

    /** The file these settings are saved to by {@link #save}. */
    public Path file() {
        return file;
    }

    /** Whether {@code key} is pinned by a -D property this run. */
    public boolean overridden(String key) {
        // `&&` binds tighter than `||`. Quality counts as pinned either by its own key or by a
        // fractional lodDetail.
        return overrides.keys().contains(key)
                || "quality".equals(key) && !Double.isNaN(overrides.detailPixels());
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Applies an edit: the config fields it touched become the file's values, any -D override on
     * them is lifted, the change is logged, and listeners are told which keys moved. The file is
     * only written by {@link #save}. A no-op edit changes nothing and is not logged.
     */
    public void change(UnaryOperator<LodConfig> edit) {
        LodConfig previous;
        LodSettings previousSettings;
        LodSettings nextSettings;
        Set<String> keys;
        synchronized (this) {
            previous = current;
            // The edit sees the effective values, -D overrides included.
            LodConfig next = edit.apply(previous);
            keys = previous.changedKeys(next);
            // A no-op edit returns before dirty is set, so it causes no log, no save and no
            // listener calls.
            if (keys.isEmpty()) {
                return;
            }
            // Only the keys the edit touched are copied into the file config. Other overridden
            // values stay out of the file.
            fileConfig = fileConfig.withKeysFrom(next, keys);
            for (String key : keys) {
                // Lifting the override lets the edited value take effect instead of being masked
                // again by the -D value.
                overrides = overrides.without(key);
            }
            previousSettings = settings;
            publish(previous, keys);
            nextSettings = settings;
        }
        // Listeners run after the lock is released, so a slow listener does not hold up other
        // edits or saves.
        for (Listener listener : listeners) {
            listener.changed(previousSettings, nextSettings, keys);
        }
    }

    /** The recoverable state of the store. */
    record Snapshot(LodConfig fileConfig, DevOverrides overrides, boolean dirty) {
    }

    synchronized Snapshot snapshot() {
        return new Snapshot(fileConfig, overrides, dirty);
    }

    /**
     * Puts the store back to a snapshot. Listeners are told when any key changed, and the store is
     * marked dirty so the next {@link #save} writes the file.
     */
    void restore(Snapshot snapshot) {
        Set<String> keys;
        LodSettings previousSettings;
        LodSettings nextSettings;
        synchronized (this) {
            LodConfig previous = current;
            fileConfig = snapshot.fileConfig();
            overrides = snapshot.overrides();
            // Keys are compared against the effective result after the restore, not against the
            // snapshot's file values.
            keys = previous.changedKeys(overrides.apply(fileConfig));
            previousSettings = settings;
            publish(previous, keys);
            dirty = true;
            nextSettings = settings;
        }
        if (!keys.isEmpty()) {
            for (Listener listener : listeners) {
                listener.changed(previousSettings, nextSettings, keys);
            }
        }
    }

    private void publish(LodConfig previous, Set<String> keys) {
        current = overrides.apply(fileConfig);
        settings = LodSettings.of(current, overrides);
        // Marks dirty even when no key moved, so restore always leads to a rewrite on the next
        // save.
        dirty = true;
        if (keys.isEmpty()) {
            return;
        }
        List<String> lines = new ArrayList<>();
        for (String key : keys) {
            lines.add(key + " " + ConfigFile.value(previous, key) + " -> " + ConfigFile.value(current, key));
        }
        log.accept("LOD settings changed: " + String.join(", ", lines));
        // The clamp warning is repeated only when the radius itself changed.
        if (keys.contains("radiusChunks")) {
            logRadiusClamp();
        }
    }

    /** Writes pending edits to the file. A no-op when nothing changed. Returns whether the file is current. */
    public synchronized boolean save() {
        if (!dirty) {
            return true;
        }
        try {
            // A failed write leaves dirty set, so a later save tries again.
            ConfigFile.write(file, fileConfig);
            dirty = false;
            log.accept("LOD settings saved to " + file);
            return true;
        } catch (IOException | RuntimeException e) {
            log.accept("LOD settings could not be saved to " + file + ": " + e);
            return false;
        }
    }

    /** Every setting with its value and where that value comes from (-D, the file, or the default). */
    public String describeSources() {
        StringBuilder line = new StringBuilder("LOD settings (" + file + ", "
                + status.name().toLowerCase(Locale.ROOT) + "):");
        for (String key : LodConfig.KEYS) {
            String property = overrides.property(key);
            // Source precedence matches apply(): -D first, then the file, then the default.
            String source = property != null ? "-D" + property : fromFile.contains(key) ? "file" : "default";
            line.append(' ').append(key).append('=').append(ConfigFile.value(current, key))
                    .append(" (").append(source).append(')');
        }
        // fixedSplit and detailPixels are not LodConfig.KEYS entries, so they are reported
        // separately.
        if (!Double.isNaN(overrides.fixedSplit())) {
            line.append(" fixedSplit=").append(overrides.fixedSplit()).append(" (-D)");
        }
        if (!Double.isNaN(overrides.detailPixels())) {
            line.append(" detailPixels=").append(overrides.detailPixels()).append(" (-D)");
        }
        return line.toString();
    }

    private void logRadiusClamp() {
        int requested = current.radiusChunks();
        if (LodSettings.effectiveRadius(requested) != requested) {
            log.accept("LOD distance " + requested + " chunks is beyond what the renderer draws today; "
                    + "drawing 4096 chunks until the far-distance work lands");
        }
    }
}
