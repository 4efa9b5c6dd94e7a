// Stand-in for the codec library's Codec: turns a value into text and back (options and settings
// store their values through it).
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(text -> text, value -> value);
    Codec<Integer> INT = of(text -> Integer.parseInt(text.trim()), String::valueOf);
    Codec<Boolean> BOOL = of(text -> switch (text.trim()) {
        case "true" -> true;
        case "false" -> false;
        default -> throw new IllegalArgumentException("not a boolean: " + text);
    }, String::valueOf);

    /** The value written as {@code text}; throws IllegalArgumentException when it is not one. */
    A decode(String text);

    String encode(A value);

    /** The same codec over another type, mapped both ways. */
    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(text -> to.apply(decode(text)), value -> encode(from.apply(value)));
    }

    static <A> Codec<A> of(Function<String, A> decode, Function<A, String> encode) {
        return new Codec<>() {
            @Override
            public A decode(String text) {
                return decode.apply(text);
            }

            @Override
            public String encode(A value) {
                return encode.apply(value);
            }
        };
    }
}
