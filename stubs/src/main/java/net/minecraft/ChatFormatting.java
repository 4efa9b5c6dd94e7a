// Stand-in for the game's ChatFormatting: the text colours and styles a component can carry.
package net.minecraft;

public enum ChatFormatting {
    YELLOW,
    GRAY,
    BOLD,
    UNDERLINE
}
