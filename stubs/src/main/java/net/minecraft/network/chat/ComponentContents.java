// Stand-in for the game's ComponentContents: what a component says, before styling.
package net.minecraft.network.chat;

public interface ComponentContents {
    String resolve();
}
