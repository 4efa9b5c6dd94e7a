// Stand-in for the game's block list: the blocks of the stand-in world, registered under their names.
// Colours are this stand-in's own choice of plain RGB; tinted blocks hold a grey that the biome colour is
// multiplied with.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block.Form;
import net.minecraft.world.level.block.Block.Tint;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class Blocks {
    private static final int TINTED = 0xC8C8C8;

    public static final Block AIR = register("air", new Block(Form.AIR, 0, 0, Tint.NONE, 0));
    public static final Block CAVE_AIR = register("cave_air", new Block(Form.AIR, 0, 0, Tint.NONE, 0));
    public static final Block STONE = solid("stone", 0x7D7D7D);
    public static final Block BEDROCK = solid("bedrock", 0x555555);
    public static final Block DIRT = solid("dirt", 0x86603F);
    public static final Block COARSE_DIRT = solid("coarse_dirt", 0x77553A);
    /**
     * In this stub, podzol, mycelium and grass block have no snowy property, so each has one
     * state; in the game all three have that property.
     */
    public static final Block PODZOL = register("podzol", new Block(Form.SOLID, 0x5C3E1C, 0x86603F, Tint.NONE, 0));
    public static final Block MYCELIUM = register("mycelium", new Block(Form.SOLID, 0x6E6368, 0x86603F, Tint.NONE, 0));
    public static final Block GRASS_BLOCK = register("grass_block",
            new Block(Form.SOLID, TINTED, 0x86603F, Tint.GRASS, 0));
    public static final Block MUD = solid("mud", 0x3C393D);
    public static final Block SAND = solid("sand", 0xDACFA3);
    public static final Block RED_SAND = solid("red_sand", 0xBE6724);
    public static final Block SANDSTONE = solid("sandstone", 0xD8CA9B);
    public static final Block GRAVEL = solid("gravel", 0x847F7E);
    public static final Block TERRACOTTA = solid("terracotta", 0x985F44);
    public static final DyedSet DYED_TERRACOTTA = new DyedSet(
            solid("white_terracotta", 0xD1B1A1),
            solid("orange_terracotta", 0xA25426),
            solid("yellow_terracotta", 0xBA8523),
            solid("light_gray_terracotta", 0x876A61),
            solid("brown_terracotta", 0x4D3323),
            solid("red_terracotta", 0x8F3D2F));
    public static final Block SNOW_BLOCK = solid("snow_block", 0xF8FDFD);
    public static final Block ICE = solid("ice", 0x92B6F8);
    /**
     * In this stub, water and lava have no level property, so each has a single state; in the game
     * both vary by a level from 0 to 15.
     */
    public static final Block WATER = register("water", new Block(Form.WATER, TINTED, TINTED, Tint.WATER, 0));
    public static final Block LAVA = register("lava", new Block(Form.LAVA, 0xD05A12, 0xD05A12, Tint.NONE, 15));
    public static final Block GLOWSTONE = register("glowstone",
            new Block(Form.SOLID, 0xEBC27A, 0xEBC27A, Tint.NONE, 15));
    /**
     * Logs have no axis property here, so each has one state, unlike the game's logs, which can
     * lie along x, y or z.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Form.SOLID, 0xA2834F, 0x6B5331, Tint.NONE, 0));
    public static final Block SPRUCE_LOG = register("spruce_log",
            new Block(Form.SOLID, 0x73582F, 0x3B2711, Tint.NONE, 0));
    public static final Block BIRCH_LOG = register("birch_log",
            new Block(Form.SOLID, 0xC5B37B, 0xD9D7D0, Tint.NONE, 0));
    /**
     * These leaves have no distance, persistent or waterlogged property, so each has a single
     * state; the game's leaves blocks have all three.
     */
    public static final Block OAK_LEAVES = leaves("oak_leaves", TINTED, Tint.FOLIAGE);
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves", 0x5E8F5E, Tint.NONE);
    public static final Block BIRCH_LEAVES = leaves("birch_leaves", 0x7AA353, Tint.NONE);
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves", TINTED, Tint.FOLIAGE);
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves", TINTED, Tint.FOLIAGE);
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves", TINTED, Tint.FOLIAGE);
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves", 0x8AAE2C, Tint.NONE);
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves", 0xE6B3D2, Tint.NONE);
    public static final Block PALE_OAK_LEAVES = leaves("pale_oak_leaves", 0x9EA39A, Tint.NONE);
    public static final Block ORANGE_POPLAR_LEAVES = leaves("orange_poplar_leaves", 0xD5822E, Tint.NONE);
    public static final Block SHORT_GRASS = register("short_grass",
            new Block(Form.PLANT, TINTED, TINTED, Tint.GRASS, 0));
    public static final Block POPPY = register("poppy", new Block(Form.PLANT, 0xC0241C, 0xC0241C, Tint.NONE, 0));
    /**
     * In this stub, snow has no layers property, so it is always one layer; in the game it stacks
     * from 1 to 8 layers.
     */
    public static final Block SNOW = register("snow", new Block(Form.LAYER, 0xF8FDFD, 0xF8FDFD, Tint.NONE, 0));
    /**
     * This vine has only the four side properties, so it has 16 states; the game's vine also has
     * an up property, which gives it 32.
     */
    public static final Block VINE = register("vine", new Block(Form.VINE, TINTED, TINTED, Tint.FOLIAGE, 0,
            BlockStateProperties.NORTH, BlockStateProperties.EAST, BlockStateProperties.SOUTH,
            BlockStateProperties.WEST));

    private Blocks() {
    }

    /** Forces the registration above; the registries call it so that touching either fills both. */
    public static void bootstrap() {
    }

    /** Blocks dyed in the colours the stand-in world uses. */
    public record DyedSet(Block white, Block orange, Block yellow, Block lightGray, Block brown, Block red) {
    }

    private static Block solid(String name, int color) {
        return register(name, new Block(Form.SOLID, color, color, Tint.NONE, 0));
    }

    private static Block leaves(String name, int color, Tint tint) {
        return register(name, new Block(Form.LEAVES, color, color, tint, 0));
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(
                ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name)), block);
        block.registerStates();
        return block;
    }
}
