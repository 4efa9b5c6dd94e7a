// Stand-in for the game's player abilities: whether the player may fly and whether it flies.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean mayfly;
    public boolean flying;
}
