// Stand-in for the command library's ArgumentBuilder: one node of a command tree (a literal word or a
// typed argument), with the requirement a source must meet to see it, the command it runs and the nodes
// that may follow it. The stand-in's dispatcher keeps these builders as its tree.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final Map<String, ArgumentBuilder<S, ?>> children = new LinkedHashMap<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected abstract T getThis();

    /** The node's name: its word, or its argument's name. */
    public abstract String getName();

    /** The value this node takes {@code word} as, or empty when the word does not fit it. */
    public abstract Optional<Object> parse(String word);

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return getThis();
    }

    /** Adds a following node; a node added twice keeps both sets of followers. */
    public T then(ArgumentBuilder<S, ?> child) {
        ArgumentBuilder<S, ?> present = children.putIfAbsent(child.getName(), child);
        if (present != null && present != child) {
            present.merge(child);
        }
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** The following node that takes {@code word}: the literal of that name first, else the first argument. */
    public ArgumentBuilder<S, ?> child(String word) {
        ArgumentBuilder<S, ?> literal = children.get(word);
        if (literal instanceof LiteralArgumentBuilder) {
            return literal;
        }
        for (ArgumentBuilder<S, ?> child : children.values()) {
            if (child instanceof RequiredArgumentBuilder && child.parse(word).isPresent()) {
                return child;
            }
        }
        return null;
    }

    /** A later registration of the same node: its command and requirement win, followers are joined. */
    public void merge(ArgumentBuilder<S, ?> other) {
        requirement = other.requirement;
        if (other.command != null) {
            command = other.command;
        }
        other.children.values().forEach(this::then);
    }
}
