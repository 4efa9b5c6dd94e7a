// Stand-in for the game's block states: one block with one value per property. States are shared instances.
package net.minecraft.world.level.block.state;

import java.util.List;
import java.util.StringJoiner;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class BlockState {
    private final Block block;
    private final int values;

    public BlockState(Block block, int values) {
        this.block = block;
        this.values = values;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block.form() == Block.Form.AIR;
    }

    /** Whether entities collide with it: full blocks and leaves. */
    public boolean blocksMotion() {
        return block.form() == Block.Form.SOLID || block.form() == Block.Form.LEAVES;
    }

    public boolean isLiquid() {
        return block.form() == Block.Form.WATER || block.form() == Block.Form.LAVA;
    }

    /**
     * Light emission here comes from the block alone, the same for every one of its states; in the
     * game each state carries its own value, so a block's states can give different light.
     */
    public int getLightEmission() {
        return block.lightEmission();
    }

    /** How much light loses passing through: all of it for opaque blocks, one level for leaves and water. */
    public int getLightDampening() {
        return switch (block.form()) {
            case SOLID, LAVA -> 15;
            case LEAVES, WATER -> 1;
            default -> 0;
        };
    }

    public boolean getValue(BooleanProperty property) {
        int bit = index(property);
        return (values >> bit & 1) != 0;
    }

    public BlockState setValue(BooleanProperty property, boolean value) {
        int bit = 1 << index(property);
        return block.stateOf(value ? values | bit : values & ~bit);
    }

    private int index(BooleanProperty property) {
        int index = block.getProperties().indexOf(property);
        if (index < 0) {
            throw new IllegalArgumentException(block + " has no property " + property.name());
        }
        return index;
    }

    @Override
    public String toString() {
        List<BooleanProperty> properties = block.getProperties();
        if (properties.isEmpty()) {
            return block.toString();
        }
        StringJoiner joined = new StringJoiner(",", "[", "]");
        for (BooleanProperty property : properties) {
            joined.add(property.name() + "=" + getValue(property));
        }
        return block + joined.toString();
    }
}
