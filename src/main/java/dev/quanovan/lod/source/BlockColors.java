package dev.quanovan.lod.source;

import dev.quanovan.lod.color.ColorSpace;
import dev.quanovan.lod.color.LookSpaces;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Colours, materials and scan info of block states. Colours come from the game's block colours (or, when
 * given, colours averaged from the block textures), multiplied by the biome's grass, foliage or water colour
 * for tinted blocks. The scan info that {@link ColumnScanner} reads is computed once per block-state id.
 *
 * <p>The look form gives each colour as a base look instead: a colour source (a block state's top, side or
 * cover, or water) in a biome, which {@link #lookBases} turns back into the ARGB colour.
 */
public final class BlockColors {
    /** Water is drawn see-through. */
    private static final int WATER_ALPHA = 0xB4;
    /** How much of the surface a cover hides, by its form. */
    private static final int PLANT_ALPHA = 0x80;
    private static final int VINE_ALPHA = 0xC0;

    private static final byte LEAVES = 1;
    private static final byte STONE = 2;
    private static final byte MUD = 5;
    private static final byte SNOW = 8;
    private static final byte SAND = 9;
    private static final byte WATER = 12;
    private static final byte GRASS = 13;

    /** Colours averaged from the client's block textures, as RGB; 0 where a texture gives none. */
    public interface Textures {
        int top(BlockState state);

        int side(BlockState state);
    }

    /**
     * The colours of base looks, for a {@code LookResolver}. A base look is a colour source in a biome,
     * numbered as the look form of these block colours numbers them.
     */
    public interface Bases {
        /** The ARGB colour of the source in the biome at block {@code (x, z)}. */
        int color(int source, int biome, int x, int z);

        /** Whether that colour changes with the block position. */
        boolean positional(int source, int biome);
    }

    /** The faces a colour source is numbered by, with the block-state id above them. */
    private static final int TOP = 0;
    private static final int SIDE = 1;
    private static final int OVERLAY = 2;
    private static final int WATER_FACE = 3;

    private final Textures textures;
    private final int[] info;
    private final byte[] materials;
    /** The look space of the look form, or null for ARGB colours. */
    private final LookSpaces.Space looks;
    private final ToIntFunction<Biome> biomeIds;

    private BlockColors(BlockColors argb, LookSpaces.Space looks, ToIntFunction<Biome> biomeIds) {
        this.textures = argb.textures;
        this.info = argb.info;
        this.materials = argb.materials;
        this.looks = looks;
        this.biomeIds = biomeIds;
    }

    private BlockColors(Textures textures) {
        this.textures = textures;
        this.looks = null;
        this.biomeIds = null;
        int count = Block.BLOCK_STATE_REGISTRY.size();
        this.info = new int[count];
        this.materials = new byte[count];
        for (int id = 0; id < count; id++) {
            BlockState state = Block.BLOCK_STATE_REGISTRY.byId(id);
            info[id] = infoOf(state);
            materials[id] = materialOf(state);
        }
    }

    /** Colours from the game's block colours. */
    public static BlockColors create() {
        return create(null);
    }

    /** Colours from {@code textures} where they give one, else from the game's block colours. */
    public static BlockColors create(Textures textures) {
        return new BlockColors(textures);
    }

    /** Whether colours come from block textures. */
    public boolean textured() {
        return textures != null;
    }

    /** The same colours as looks in {@code lookSpace}, with biomes numbered by {@code biomeId}. */
    public BlockColors withLooks(LookSpaces.Space lookSpace, ToIntFunction<Biome> biomeId) {
        return new BlockColors(this, lookSpace, biomeId);
    }

    /** The ARGB colours of the base looks that the look form makes, with biomes numbered by {@code biomeById}. */
    public Bases lookBases(IntFunction<Biome> biomeById) {
        return new Bases() {
            @Override
            public int color(int source, int biome, int x, int z) {
                return argb(source & 3, Block.stateById(source >>> 2), biomeById.apply(biome), x, z);
            }

            @Override
            public boolean positional(int source, int biome) {
                BlockState state = Block.stateById(source >>> 2);
                Biome b = biomeById.apply(biome);
                return (source & 3) != WATER_FACE && tinted(state, source & 3)
                        && state.getBlock().tint() == Block.Tint.GRASS && b != null && b.grassColorVaries();
            }
        };
    }

    /** The space the colours are in: ARGB, or the look space of the look form. */
    public ColorSpace space() {
        return looks == null ? ColorSpace.ARGB : looks;
    }

    /** The colour of water in {@code biome}, see-through. */
    public int water(Biome biome) {
        return color(WATER_FACE, Blocks.WATER.defaultBlockState(), biome, 0, 0);
    }

    /** The colour of the block's top face, opaque. */
    public int surfaceColor(BlockState state, Biome biome, int x, int z) {
        return color(TOP, state, biome, x, z);
    }

    /** The colour of the block's sides, opaque: its own side colour when it has one, else its top colour. */
    public int sideColor(BlockState state, Biome biome, int x, int z) {
        return color(SIDE, state, biome, x, z);
    }

    /**
     * The colour a cover or vine adds over what it lies on: its alpha is how much of it the cover hides; 0 for a
     * block that covers nothing.
     */
    public int overlayColor(BlockState state, Biome biome, int x, int z) {
        return coverAlpha(state) == 0 ? 0 : color(OVERLAY, state, biome, x, z);
    }

    private int color(int face, BlockState state, Biome biome, int x, int z) {
        if (looks == null) {
            return argb(face, state, biome, x, z);
        }
        // An untinted colour is the same in every biome, so one look serves them all.
        int source = Block.getId(state) << 2 | face;
        return looks.base(source, tinted(state, face) ? biomeIds.applyAsInt(biome) : 0);
    }

    private int argb(int face, BlockState state, Biome biome, int x, int z) {
        return switch (face) {
            case TOP -> 0xFF000000 | top(state, biome, x, z);
            case SIDE -> 0xFF000000 | (ownSide(state) != 0 ? ownSide(state) : top(state, biome, x, z));
            case OVERLAY -> coverAlpha(state) == 0 ? 0 : coverAlpha(state) << 24 | top(state, biome, x, z);
            default -> biome == null ? 0 : WATER_ALPHA << 24 | biome.getWaterColor();
        };
    }

    /** Whether a face's colour depends on the biome. */
    private boolean tinted(BlockState state, int face) {
        return face == WATER_FACE || state.getBlock().tint() != Block.Tint.NONE && (face != SIDE || ownSide(state) == 0);
    }

    /** The side colour when it differs from the top, else 0. */
    private int ownSide(BlockState state) {
        Block block = state.getBlock();
        int side = textures == null ? 0 : textures.side(state);
        return side != 0 ? side : block.sideColor() != block.color() ? block.sideColor() : 0;
    }

    private static int coverAlpha(BlockState state) {
        return switch (state.getBlock().form()) {
            case PLANT -> PLANT_ALPHA;
            case VINE -> VINE_ALPHA;
            case LAYER -> 0xFF;
            default -> 0;
        };
    }

    private int top(BlockState state, Biome biome, int x, int z) {
        Block block = state.getBlock();
        int color = textures == null ? 0 : textures.top(state);
        if (color == 0) {
            color = block.color();
        }
        if (biome == null) {
            return color;
        }
        return switch (block.tint()) {
            case GRASS -> multiply(color, biome.getGrassColor(x, z));
            case FOLIAGE -> multiply(color, biome.getFoliageColor());
            case WATER -> multiply(color, biome.getWaterColor());
            case NONE -> color;
        };
    }

    private static int multiply(int a, int b) {
        int r = ((a >> 16 & 0xFF) * (b >> 16 & 0xFF) + 127) / 255;
        int g = ((a >> 8 & 0xFF) * (b >> 8 & 0xFF) + 127) / 255;
        int bl = ((a & 0xFF) * (b & 0xFF) + 127) / 255;
        return r << 16 | g << 8 | bl;
    }

    /** The material code: 1 leaves, 2 stone, 5 mud, 8 snow, 9 sand, 12 water, 13 grass, 0 anything else. */
    public byte material(BlockState state) {
        int id = Block.getId(state);
        return id >= 0 && id < materials.length ? materials[id] : materialOf(state);
    }

    public boolean isSurface(BlockState state) {
        Block.Form form = state.getBlock().form();
        return form == Block.Form.SOLID || form == Block.Form.LEAVES || form == Block.Form.LAVA;
    }

    public boolean isWater(BlockState state) {
        return state.getBlock().form() == Block.Form.WATER;
    }

    public boolean isVine(BlockState state) {
        return state.getBlock().form() == Block.Form.VINE;
    }

    /** A cover lying or standing on a surface: plants and layers. */
    public boolean isThin(BlockState state) {
        Block.Form form = state.getBlock().form();
        return form == Block.Form.PLANT || form == Block.Form.LAYER;
    }

    /** The scan info of a block-state id (see {@link ColumnScanner}); 0 for a block the scan passes. */
    public int infoById(int blockId) {
        return blockId >= 0 && blockId < info.length ? info[blockId] : 0;
    }

    private int infoOf(BlockState state) {
        Block block = state.getBlock();
        if (isSurface(state)) {
            return ColumnScanner.SURFACE | (block.form() == Block.Form.LEAVES ? ColumnScanner.LEAVES : 0);
        }
        if (isWater(state)) {
            return ColumnScanner.WATER;
        }
        if (isVine(state)) {
            return ColumnScanner.vineInfo((state.getValue(BlockStateProperties.NORTH) ? 1 : 0)
                    | (state.getValue(BlockStateProperties.EAST) ? 2 : 0)
                    | (state.getValue(BlockStateProperties.SOUTH) ? 4 : 0)
                    | (state.getValue(BlockStateProperties.WEST) ? 8 : 0));
        }
        if (isThin(state)) {
            int role = block.form() == Block.Form.PLANT ? SurfaceRules.PLANT
                    : block == Blocks.SNOW ? SurfaceRules.SNOW : SurfaceRules.LAYER;
            return ColumnScanner.THIN | SurfaceRules.info(role);
        }
        return 0;
    }

    private static byte materialOf(BlockState state) {
        Block block = state.getBlock();
        if (block.form() == Block.Form.LEAVES) {
            return LEAVES;
        }
        if (block.form() == Block.Form.WATER) {
            return WATER;
        }
        if (block == Blocks.STONE || block == Blocks.BEDROCK) {
            return STONE;
        }
        if (block == Blocks.MUD) {
            return MUD;
        }
        if (block == Blocks.SNOW_BLOCK || block == Blocks.SNOW) {
            return SNOW;
        }
        if (block == Blocks.SAND || block == Blocks.RED_SAND || block == Blocks.SANDSTONE) {
            return SAND;
        }
        return block == Blocks.GRASS_BLOCK ? GRASS : 0;
    }
}
