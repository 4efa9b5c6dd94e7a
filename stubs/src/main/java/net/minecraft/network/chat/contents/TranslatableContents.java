// Stand-in for the game's translated component contents: a lang key and its arguments.
package net.minecraft.network.chat.contents;

import java.util.IllegalFormatException;
import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object... args) {
        this.key = key;
        this.args = args.clone();
    }

    public String getKey() {
        return key;
    }

    /** The translation with its %s arguments filled in; a missing key reads as the key itself. */
    @Override
    public String resolve() {
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] text = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            text[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(Locale.ROOT, pattern, text);
        } catch (IllegalFormatException badPattern) {
            return pattern;
        }
    }
}
