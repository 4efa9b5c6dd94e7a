// Stand-in for the game's relative teleport flags: the coordinates a teleport adds to rather than sets.
package net.minecraft.world.entity;

public enum Relative {
    X, Y, Z, Y_ROT, X_ROT
}
