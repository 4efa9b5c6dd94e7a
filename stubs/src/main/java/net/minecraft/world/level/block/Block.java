// Stand-in for the game's blocks. A block here is plain data: its form (what it is in the world), its colour
// as seen from above and from the side, the biome colour that tints it, the light it gives, and the boolean
// properties its states vary by. Every state has an id in BLOCK_STATE_REGISTRY, in registration order.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.IdMapper;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class Block {
    public static final IdMapper<BlockState> BLOCK_STATE_REGISTRY = new IdMapper<>();

    static {
        // States get their ids when the blocks are registered.
        Blocks.bootstrap();
    }

    /** What a block is in the world, which decides how it stops movement, light and views. */
    public enum Form {
        /** Nothing there. */
        AIR,
        /** A full opaque cube. */
        SOLID,
        /** A full cube that light and views partly pass. */
        LEAVES,
        WATER,
        LAVA,
        /** A small plant standing on a block, passed through. */
        PLANT,
        /** A thin layer lying on a block. */
        LAYER,
        /** A flat plant hanging on the sides of its neighbours. */
        VINE
    }

    /** The biome colour a block's colour is multiplied with. */
    public enum Tint {
        NONE,
        GRASS,
        FOLIAGE,
        WATER
    }

    private final Form form;
    private final int color;
    private final int sideColor;
    private final Tint tint;
    private final int lightEmission;
    private final List<BooleanProperty> properties;
    private final List<BlockState> states = new ArrayList<>();

    /**
     * @param color     RGB seen from above
     * @param sideColor RGB seen from the side; sides are tinted too only when equal to {@code color}
     */
    public Block(Form form, int color, int sideColor, Tint tint, int lightEmission, BooleanProperty... properties) {
        this.form = form;
        this.color = color & 0xFFFFFF;
        this.sideColor = sideColor & 0xFFFFFF;
        this.tint = tint;
        this.lightEmission = lightEmission;
        this.properties = List.of(properties);
        for (int values = 0; values < 1 << properties.length; values++) {
            states.add(new BlockState(this, values));
        }
    }

    public static int getId(BlockState state) {
        return state == null ? 0 : BLOCK_STATE_REGISTRY.getId(state);
    }

    public static BlockState stateById(int id) {
        BlockState state = BLOCK_STATE_REGISTRY.byId(id);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Numbers this block's states; called once, when the block is registered. */
    void registerStates() {
        for (BlockState state : states) {
            BLOCK_STATE_REGISTRY.add(state);
        }
    }

    public BlockState defaultBlockState() {
        return states.getFirst();
    }

    public List<BooleanProperty> getProperties() {
        return properties;
    }

    /** The state with property values {@code values} (bit i is property i). */
    public BlockState stateOf(int values) {
        return states.get(values);
    }

    public Form form() {
        return form;
    }

    public int color() {
        return color;
    }

    public int sideColor() {
        return sideColor;
    }

    public Tint tint() {
        return tint;
    }

    public int lightEmission() {
        return lightEmission;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
