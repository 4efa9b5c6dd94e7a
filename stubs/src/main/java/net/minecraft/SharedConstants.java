// Stand-in for the game's version constants: the running version's name and its save data version.
package net.minecraft;

public final class SharedConstants {
    private static final Version CURRENT = new Version("1.0-standin", new DataVersion(4000, "main"));

    private SharedConstants() {
    }

    public static Version getCurrentVersion() {
        return CURRENT;
    }

    public record Version(String name, DataVersion dataVersion) {
    }

    /** The number every save is stamped with; other versions' saves need upgrading before use. */
    public record DataVersion(int version, String series) {
    }
}
