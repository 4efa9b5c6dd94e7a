package dev.quanovan.lod.source;

/**
 * What the surface of a noise column is made of, from its biome's traits and its height alone: an
 * approximation of the world's surface rules for tiles that are never generated as chunks. It
 * picks the top block, the terracotta band, the share of the cell covered by tree leaves, and the
 * layers a wall shows below the top.
 */
final class NoiseSurfaceRules {
    /** Below this depth under sea level an ocean floor is gravel rather than sand. */
    private static final int SANDY_SHELF_DEPTH = 16;
    /** Badlands at least this high above sea level show terracotta rather than red sand. */
    private static final int BADLANDS_TERRACE_RISE = 15;

    /** Terracotta bands from one y up; the pattern repeats. */
    private static final Band[] BANDS = {
        Band.PLAIN, Band.ORANGE, Band.ORANGE, Band.YELLOW, Band.PLAIN, Band.BROWN, Band.RED, Band.RED,
        Band.PLAIN, Band.WHITE, Band.ORANGE, Band.LIGHT_GRAY, Band.PLAIN, Band.YELLOW, Band.BROWN, Band.ORANGE,
        Band.PLAIN, Band.RED, Band.WHITE, Band.ORANGE, Band.ORANGE, Band.LIGHT_GRAY
    };

    enum Ground { GRASS, SAND, RED_SAND, TERRACOTTA, SNOW, ICE, STONE, GRAVEL, MUD, MYCELIUM, PODZOL, COARSE_DIRT, DIRT }

    enum Band { PLAIN, ORANGE, YELLOW, BROWN, RED, WHITE, LIGHT_GRAY }

    enum Canopy { NONE, OAK, SPRUCE, BIRCH, JUNGLE, ACACIA, DARK_OAK, MANGROVE, CHERRY, PALE_OAK, POPLAR }

    /** Blocks of the layers under the top block; a terracotta band depends on its y. */
    enum WallBlock { DIRT, STONE, SANDSTONE, MUD, TERRACOTTA_BAND }

    /** The biome's registry path and its tags, read once per biome. */
    record BiomeTraits(String path, boolean ocean, boolean deepOcean, boolean beach, boolean river,
            boolean badlands, boolean mountain, boolean forest, boolean taiga, boolean jungle, boolean savanna) {}

    /** The top block, its band when it is terracotta, and the leaves over it with the share they cover. */
    record Pick(Ground ground, Band band, Canopy canopy, float canopyShare) {}

    /**
     * Layers under the top block: the top block shows {@code subDepth} blocks down, then {@code sub}
     * (null: the top block goes on) down to {@code rockDepth}, then {@code rock} (null: the sub
     * layer goes on). A sub depth of 0 means the column has no layers to show.
     */
    record Subsurface(WallBlock sub, int subDepth, WallBlock rock, int rockDepth) {}

    private NoiseSurfaceRules() {}

    /** Water freezes over where it is cold enough to snow at sea level, and always in frozen biomes. */
    static boolean freezesOver(BiomeTraits traits, boolean cold) {
        return cold || traits.path().contains("frozen");
    }

    /**
     * The surface of a column whose floor top (one above its top solid) is {@code floorTop};
     * {@code cold} when it is cold enough to snow at the floor, {@code steep} when the floor rises
     * steeply to a neighbour.
     */
    static Pick pick(BiomeTraits traits, int floorTop, int seaLevel, boolean cold, boolean steep) {
        Ground ground = ground(traits, floorTop, seaLevel, cold, steep);
        Band band = ground == Ground.TERRACOTTA ? terracottaBand(floorTop - 1) : Band.PLAIN;
        // Trees grow on soil above the water, not on rock, ice or sand.
        boolean soil = floorTop >= seaLevel && switch (ground) {
            case GRASS, SNOW, PODZOL, COARSE_DIRT, DIRT, MUD, MYCELIUM -> true;
            default -> false;
        };
        if (!soil) {
            return new Pick(ground, band, Canopy.NONE, 0f);
        }
        String path = traits.path();
        Canopy canopy = Canopy.NONE;
        float share = 0f;
        if (path.contains("poplar")) {
            canopy = Canopy.POPLAR;
            share = 0.6f;
        } else if (path.contains("pale")) {
            canopy = Canopy.PALE_OAK;
            share = 0.8f;
        } else if (path.contains("dark_forest")) {
            canopy = Canopy.DARK_OAK;
            share = 0.9f;
        } else if (path.contains("birch")) {
            canopy = Canopy.BIRCH;
            share = 0.6f;
        } else if (path.contains("cherry")) {
            canopy = Canopy.CHERRY;
            share = 0.5f;
        } else if (path.contains("mangrove")) {
            canopy = Canopy.MANGROVE;
            share = 0.7f;
        } else if (traits.jungle()) {
            canopy = Canopy.JUNGLE;
            share = path.contains("sparse") ? 0.3f : 0.8f;
        } else if (traits.taiga() || path.contains("grove")) {
            canopy = Canopy.SPRUCE;
            share = path.contains("old_growth") ? 0.7f : 0.5f;
        } else if (traits.savanna()) {
            canopy = Canopy.ACACIA;
            share = 0.15f;
        } else if (traits.forest() || path.contains("swamp") || (traits.badlands() && path.contains("wooded"))) {
            canopy = Canopy.OAK;
            share = traits.forest() && !path.contains("flower") ? 0.6f : 0.3f;
        }
        // Steep slopes hold fewer trees.
        if (steep) {
            share *= 0.5f;
        }
        return new Pick(ground, band, canopy, share);
    }

    private static Ground ground(BiomeTraits traits, int floorTop, int seaLevel, boolean cold, boolean steep) {
        String path = traits.path();
        if (floorTop < seaLevel) {
            if (path.contains("mangrove") || path.contains("swamp")) {
                return Ground.MUD;
            }
            if (traits.ocean()) {
                return traits.deepOcean() || floorTop < seaLevel - SANDY_SHELF_DEPTH ? Ground.GRAVEL : Ground.SAND;
            }
            return traits.river() || traits.beach() ? Ground.SAND : Ground.DIRT;
        }
        if (traits.badlands()) {
            if (path.contains("wooded") && floorTop >= seaLevel + 2 * BADLANDS_TERRACE_RISE) {
                return Ground.COARSE_DIRT;
            }
            return steep || floorTop >= seaLevel + BADLANDS_TERRACE_RISE ? Ground.TERRACOTTA : Ground.RED_SAND;
        }
        if (traits.mountain()) {
            // Rock shows on steep faces and on the stony peaks; snow lies on the cold ones.
            if (steep || path.contains("stony")) {
                return Ground.STONE;
            }
            return cold ? Ground.SNOW : Ground.GRASS;
        }
        if (traits.beach() || path.contains("desert")) {
            if (path.contains("stony")) {
                return Ground.STONE;
            }
            return cold ? Ground.SNOW : Ground.SAND;
        }
        if (cold) {
            return Ground.SNOW;
        }
        if (path.contains("mushroom")) {
            return Ground.MYCELIUM;
        }
        if (path.contains("mangrove")) {
            return Ground.MUD;
        }
        if (traits.taiga() && path.contains("old_growth")) {
            return Ground.PODZOL;
        }
        if (traits.savanna() && path.contains("windswept")) {
            return Ground.COARSE_DIRT;
        }
        return steep && path.contains("windswept") ? Ground.STONE : Ground.GRASS;
    }

    /** The layers a wall of this top block shows. */
    static Subsurface subsurface(Ground ground) {
        return switch (ground) {
            case GRASS, SNOW, MYCELIUM, PODZOL, COARSE_DIRT -> new Subsurface(WallBlock.DIRT, 1, WallBlock.STONE, 4);
            case DIRT -> new Subsurface(null, 4, WallBlock.STONE, 4);
            case SAND -> new Subsurface(WallBlock.SANDSTONE, 4, WallBlock.STONE, 8);
            case RED_SAND -> new Subsurface(WallBlock.TERRACOTTA_BAND, 2, WallBlock.TERRACOTTA_BAND, 12);
            case TERRACOTTA -> new Subsurface(WallBlock.TERRACOTTA_BAND, 1, WallBlock.TERRACOTTA_BAND, 8);
            case GRAVEL -> new Subsurface(null, 3, WallBlock.STONE, 3);
            case MUD -> new Subsurface(WallBlock.MUD, 1, WallBlock.STONE, 5);
            // Rock and ice are the same all the way down: a plain wall.
            case STONE, ICE -> new Subsurface(null, 0, null, 0);
        };
    }

    /** The terracotta band at height {@code y}: horizontal layers that repeat up the cliffs. */
    static Band terracottaBand(int y) {
        return BANDS[Math.floorMod(y, BANDS.length)];
    }
}
