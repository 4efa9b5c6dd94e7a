// Stand-in for the command library's LiteralArgumentBuilder: one word of a command tree, with the
// requirement a source must meet to see it, the command it runs and the words that may follow it. The
// stand-in's dispatcher keeps these builders as its tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralArgumentBuilder<S> {
    private final String literal;
    private final Map<String, LiteralArgumentBuilder<S>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    public LiteralArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    /** Adds a following word; a word added twice keeps both sets of followers. */
    public LiteralArgumentBuilder<S> then(LiteralArgumentBuilder<S> child) {
        LiteralArgumentBuilder<S> present = children.putIfAbsent(child.literal, child);
        if (present != null && present != child) {
            present.merge(child);
        }
        return this;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The following word, or null when there is none of that name. */
    public LiteralArgumentBuilder<S> child(String word) {
        return children.get(word);
    }

    /** A later registration of the same word: its command and requirement win, followers are joined. */
    public void merge(LiteralArgumentBuilder<S> other) {
        requirement = other.requirement;
        if (other.command != null) {
            command = other.command;
        }
        other.children.values().forEach(this::then);
    }
}
