package dev.quanovan.server;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The identity of one world's server-side cache: a random id, minted once from a CSPRNG and
 * used as the cache directory's name. The world.properties file inside records the world
 * folder, level name and seed hash the cache belongs to.
 */
public final class ServerWorldId {
    static final String FILE = "world.properties";
    private static final int FORMAT = 1;
    private final String id;
    private final Path directory;
    private final boolean adopted;

    private ServerWorldId(String id, Path directory, boolean adopted) {
        this.id = id;
        this.directory = directory;
        this.adopted = adopted;
    }

    public String id() {
        return id;
    }

    public Path directory() {
        return directory;
    }

    public boolean adopted() {
        return adopted;
    }

    /**
     * The server cache root under the game directory, moving the cache from the old
     * location when only that exists. A failed move is logged and a new cache is started.
     */
    public static Path cacheRoot(Path gameDir, Consumer<String> log) {
        Path root = gameDir.resolve("metalith").resolve("server-cache");
        Path old = gameDir.resolve("macos-voxel").resolve("server-cache");
        // Moved only when the new root is absent and the old one is a directory.
        if (!Files.exists(root) && Files.isDirectory(old)) {
            try {
                Files.createDirectories(root.getParent());
                Files.move(old, root, StandardCopyOption.ATOMIC_MOVE);
                log.accept("Metalith LOD server cache moved from " + old + " to " + root);
            } catch (IOException error) {
                log.accept("Metalith LOD server cache could not be moved from " + old
                        + " (" + error + "); starting a new one");
            }
        }
        return root;
    }

    /**
     * Resolves the identity of the world at {@code worldPath} under the cache {@code root}.
     *
     * Rules, in order: a cache with the same level name, seed hash and folder is reused; a
     * single cache with the same level name and seed hash whose recorded folder no longer
     * exists is adopted for the new folder; anything else, including more than one such
     * candidate, gets a new id.
     */
    public static ServerWorldId resolve(Path root, Path worldPath, String levelName, long seed) throws IOException {
        Files.createDirectories(root);
        // Absolute and normalized, so different relative spellings of one folder compare equal.
        String folder = worldPath.toAbsolutePath().normalize().toString();
        String seedHash = seedHash(seed);
        List<Path> sameWorld = new ArrayList<>();
        try (Stream<Path> entries = Files.list(root)) {
            for (Path entry : (Iterable<Path>) entries::iterator) {
                // Entries without a readable identity file of this format are skipped.
                Properties properties = read(entry.resolve(FILE));
                if (properties == null || !seedHash.equals(properties.getProperty("seedHash"))
                        || !levelName.equals(properties.getProperty("levelName"))) continue;
                // An exact match returns at once, before any candidate counting.
                if (folder.equals(properties.getProperty("folder"))) {
                    return new ServerWorldId(entry.getFileName().toString(), entry, false);
                }
                // Only caches whose recorded folder is no longer a directory become candidates, so
                // a cache still tied to an existing world is never taken over.
                if (!Files.isDirectory(Path.of(properties.getProperty("folder", "")))) {
                    sameWorld.add(entry);
                }
            }
        }
        // Two or more candidates are ambiguous. None of them is touched, and a new id is minted.
        if (sameWorld.size() == 1) {
            Path entry = sameWorld.getFirst();
            // Record the new folder so the next resolve matches it exactly and does not adopt
            // again.
            write(entry.resolve(FILE), folder, levelName, seedHash);
            return new ServerWorldId(entry.getFileName().toString(), entry, true);
        }
        // Eight random bytes give a 16-character lowercase hex id.
        byte[] random = new byte[8];
        new SecureRandom().nextBytes(random);
        String id = HexFormat.of().formatHex(random);
        Path entry = root.resolve(id);
        Files.createDirectories(entry);
        write(entry.resolve(FILE), folder, levelName, seedHash);
        return new ServerWorldId(id, entry, false);
    }

    /** A one-way fingerprint for matching caches only: it never becomes an id. */
    static String seedHash(long seed) {
        // Multiply and xor-shift steps spread the seed's bits. The result is always 16 hex digits.
        long h = seed * 0x9E3779B97F4A7C15L;
        h ^= h >>> 31;
        h *= 0xBF58476D1CE4E5B9L;
        return HexFormat.of().toHexDigits(h ^ (h >>> 29));
    }

    private static Properties read(Path file) {
        if (!Files.isRegularFile(file)) return null;
        try {
            Properties properties = new Properties();
            properties.load(new StringReader(Files.readString(file, StandardCharsets.UTF_8)));
            // Any other format value is treated as no identity.
            return String.valueOf(FORMAT).equals(properties.getProperty("format")) ? properties : null;
        } catch (IOException | IllegalArgumentException error) {
            return null; // Unreadable identity files are treated as no identity, never guessed from.
        }
    }

    private static void write(Path file, String folder, String levelName, String seedHash) throws IOException {
        Properties properties = new Properties();
        properties.setProperty("format", String.valueOf(FORMAT));
        properties.setProperty("folder", folder);
        properties.setProperty("levelName", levelName);
        properties.setProperty("seedHash", seedHash);
        StringWriter text = new StringWriter();
        properties.store(text, "macos-voxel server LOD cache of one world");
        // Temporary file plus atomic move, so the identity file is never seen half-written.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, text.toString(), StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
