// Stand-in for the game's biome list: the biomes of the stand-in world under their keys, and the one
// registry that holds them with their tags bound. Climate and colours are this stand-in's own choice.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.BiomeTags;

public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> FOREST = key("forest");
    public static final ResourceKey<Biome> BIRCH_FOREST = key("birch_forest");
    public static final ResourceKey<Biome> DARK_FOREST = key("dark_forest");
    public static final ResourceKey<Biome> TAIGA = key("taiga");
    public static final ResourceKey<Biome> SNOWY_TAIGA = key("snowy_taiga");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SAVANNA = key("savanna");
    public static final ResourceKey<Biome> JUNGLE = key("jungle");
    public static final ResourceKey<Biome> SWAMP = key("swamp");
    public static final ResourceKey<Biome> BADLANDS = key("badlands");
    public static final ResourceKey<Biome> CHERRY_GROVE = key("cherry_grove");
    public static final ResourceKey<Biome> WINDSWEPT_HILLS = key("windswept_hills");
    public static final ResourceKey<Biome> FROZEN_PEAKS = key("frozen_peaks");
    public static final ResourceKey<Biome> BEACH = key("beach");
    public static final ResourceKey<Biome> SNOWY_BEACH = key("snowy_beach");
    public static final ResourceKey<Biome> RIVER = key("river");
    public static final ResourceKey<Biome> FROZEN_RIVER = key("frozen_river");
    public static final ResourceKey<Biome> OCEAN = key("ocean");
    public static final ResourceKey<Biome> DEEP_OCEAN = key("deep_ocean");
    public static final ResourceKey<Biome> FROZEN_OCEAN = key("frozen_ocean");
    public static final ResourceKey<Biome> NETHER_WASTES = key("nether_wastes");
    public static final ResourceKey<Biome> THE_END = key("the_end");

    /**
     * One static registry, filled with its tags when the class loads; in the game, biomes and
     * their tags are loaded from data into each server's registries, and the Biomes class holds
     * only the keys.
     */
    private static final Registry<Biome> REGISTRY = bootstrap();

    private Biomes() {
    }

    /** The biome registry every level of the stand-in game shares. */
    public static Registry<Biome> registry() {
        return REGISTRY;
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }

    private static Registry<Biome> bootstrap() {
        Registry<Biome> r = new Registry<>(Registries.BIOME);
        r.register(PLAINS, new Biome(0.8F, 0x90B462, 0x78AA33, 0x3F76E4));
        r.register(FOREST, new Biome(0.7F, 0x7AB356, 0x5FA62E, 0x3F76E4));
        r.register(BIRCH_FOREST, new Biome(0.6F, 0x86B76A, 0x6BA743, 0x3F76E4));
        r.register(DARK_FOREST, new Biome(0.7F, 0x547A2E, 0x4F7A25, 0x3F76E4));
        r.register(TAIGA, new Biome(0.25F, 0x87B47E, 0x68A463, 0x3D57D6));
        r.register(SNOWY_TAIGA, new Biome(-0.5F, 0x81B599, 0x61A07C, 0x3D57D6));
        r.register(SNOWY_PLAINS, new Biome(0.0F, 0x80B497, 0x60A17B, 0x3D57D6));
        r.register(DESERT, new Biome(2.0F, 0xBEB755, 0xAEA42A, 0x32A598));
        r.register(SAVANNA, new Biome(2.0F, 0xBEB755, 0xAEA42A, 0x2C8B9C));
        r.register(JUNGLE, new Biome(0.95F, 0x5BC92E, 0x2FBB0E, 0x14A2C5));
        r.register(SWAMP, new Biome(0.8F, 0x6A7039, 0x4C763C, 0x6A7039, 0x617B64));
        r.register(BADLANDS, new Biome(2.0F, 0x91815D, 0x9E814D, 0x3F76E4));
        r.register(CHERRY_GROVE, new Biome(0.5F, 0xB6DB61, 0xB6DB61, 0x5DB7EF));
        r.register(WINDSWEPT_HILLS, new Biome(0.2F, 0x8AB689, 0x6DA36B, 0x3F76E4));
        r.register(FROZEN_PEAKS, new Biome(-0.7F, 0x80B497, 0x60A17B, 0x3938C9));
        r.register(BEACH, new Biome(0.8F, 0x91BD59, 0x77AB2F, 0x3F76E4));
        r.register(SNOWY_BEACH, new Biome(0.05F, 0x83B593, 0x64A278, 0x3D57D6));
        r.register(RIVER, new Biome(0.5F, 0x8EB971, 0x71A74D, 0x3F76E4));
        r.register(FROZEN_RIVER, new Biome(0.0F, 0x80B497, 0x60A17B, 0x3938C9));
        r.register(OCEAN, new Biome(0.5F, 0x8EB971, 0x71A74D, 0x3F76E4));
        r.register(DEEP_OCEAN, new Biome(0.5F, 0x8EB971, 0x71A74D, 0x3F76E4));
        r.register(FROZEN_OCEAN, new Biome(0.0F, 0x80B497, 0x60A17B, 0x3938C9));
        r.register(NETHER_WASTES, new Biome(2.0F, 0xBFB755, 0xAEA42A, 0x3F76E4));
        r.register(THE_END, new Biome(0.5F, 0x8EB971, 0x71A74D, 0x3F76E4));
        r.bindTag(BiomeTags.IS_OCEAN, OCEAN, DEEP_OCEAN, FROZEN_OCEAN);
        r.bindTag(BiomeTags.IS_DEEP_OCEAN, DEEP_OCEAN);
        r.bindTag(BiomeTags.IS_BEACH, BEACH, SNOWY_BEACH);
        r.bindTag(BiomeTags.IS_RIVER, RIVER, FROZEN_RIVER);
        r.bindTag(BiomeTags.IS_BADLANDS, BADLANDS);
        // In this stub, windswept hills carry the mountain tag; in the game they are in the hill
        // tag, not the mountain one.
        r.bindTag(BiomeTags.IS_MOUNTAIN, WINDSWEPT_HILLS, FROZEN_PEAKS, CHERRY_GROVE);
        r.bindTag(BiomeTags.IS_FOREST, FOREST, BIRCH_FOREST, DARK_FOREST);
        r.bindTag(BiomeTags.IS_TAIGA, TAIGA, SNOWY_TAIGA);
        r.bindTag(BiomeTags.IS_JUNGLE, JUNGLE);
        r.bindTag(BiomeTags.IS_SAVANNA, SAVANNA);
        return r;
    }
}
