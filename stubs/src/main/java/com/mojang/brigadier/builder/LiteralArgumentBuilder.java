// Stand-in for the command library's LiteralArgumentBuilder: a node of a command tree that is one fixed word.
package com.mojang.brigadier.builder;

import java.util.Optional;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public Optional<Object> parse(String word) {
        return literal.equals(word) ? Optional.of(word) : Optional.empty();
    }
}
