// Stand-in for the game's ActiveTextCollector: receives the lines a widget draws, with their places.
package net.minecraft.client.gui;

import net.minecraft.util.FormattedCharSequence;

public interface ActiveTextCollector {
    void accept(int x, int y, FormattedCharSequence line);
}
