/*
 * Extracts the bundled macOS arm64 dynamic library from the classpath into the game directory and
 * opens it for foreign-function symbol lookup, at most once per process. The synchronized method
 * checks the platform, reads the resource, and names the extracted file after the bytes' CRC-32.
 * It writes that file only when it is missing or has a different size. It then caches the
 * SymbolLookup in a static field that later calls return straight away.
 */
package dev.quanovan.metal.shared;

import java.io.IOException;
import java.io.InputStream;
import java.lang.foreign.Arena;
import java.lang.foreign.SymbolLookup;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HexFormat;
import java.util.zip.CRC32;

public final class BundledNativeLibrary {
    private static final String RESOURCE = "/native/macos-arm64/libmacos_voxel.dylib";
    /**
     * Stays null until a call succeeds, so a call that throws leaves nothing cached and the next
     * call starts again from the platform check.
     */
    private static SymbolLookup symbols;

    private BundledNativeLibrary() {}

    public static synchronized SymbolLookup symbols(Path gameDir) throws IOException {
        if (symbols != null) {
            return symbols;
        }
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        // Both values must match exactly. A mismatch fails before any resource is read or any file
        // is written.
        if (!"Mac OS X".equals(os) || !"aarch64".equals(arch)) {
            throw new IllegalStateException("Metal rendering requires macOS on Apple Silicon, not "
                + os + "/" + arch);
        }
        byte[] bytes;
        try (InputStream input = BundledNativeLibrary.class.getResourceAsStream(RESOURCE)) {
            if (input == null) {
                throw new IOException("Missing bundled native library " + RESOURCE);
            }
            bytes = input.readAllBytes();
        }
        CRC32 crc = new CRC32();
        crc.update(bytes);
        Path directory = gameDir.resolve("macos-voxel").resolve("native");
        Files.createDirectories(directory);
        // The file name carries the CRC so a changed library never reuses a stale extracted copy.
        Path library = directory.resolve("libmacos_voxel-" + HexFormat.of().toHexDigits((int) crc.getValue()) + ".dylib");
        // An existing file of the right length is kept without comparing its contents. For
        // example, a CRC of 0x1A2B3C4D gives libmacos_voxel-1a2b3c4d.dylib.
        if (!Files.exists(library) || Files.size(library) != bytes.length) {
            // The bytes go to a temporary file in the same directory and are then moved
            // atomically, so the final name never points at a half-written library.
            Path temporary = Files.createTempFile(directory, "libmacos_voxel", ".tmp");
            Files.write(temporary, bytes);
            Files.move(temporary, library, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        // Arena.global() keeps the library loaded for the rest of the process's life.
        symbols = SymbolLookup.libraryLookup(library, Arena.global());
        return symbols;
    }
}
