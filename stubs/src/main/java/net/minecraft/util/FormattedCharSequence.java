// Stand-in for the game's FormattedCharSequence: one laid-out line of text (no glyphs here).
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
