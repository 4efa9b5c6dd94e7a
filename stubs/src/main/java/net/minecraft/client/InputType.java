// Stand-in for the game's InputType: the kind of input the player used last (keyboard focus rings
// show only under Tab).
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_TAB
}
