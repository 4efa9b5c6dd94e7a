// Stand-in for the game's random state: the seeded world that a generator's unseeded functions are sampled in.
package net.minecraft.world.level.levelgen;

public final class RandomState {
    private final NoiseRouter router;
    private final long seed;

    private RandomState(NoiseRouter router, long seed) {
        this.router = router;
        this.seed = seed;
    }

    public static RandomState create(NoiseGeneratorSettings settings, long seed) {
        return new RandomState(settings.noiseRouter(), seed);
    }

    public NoiseRouter router() {
        return router;
    }

    /** The world seed the noises derive from. */
    public long seed() {
        return seed;
    }
}
