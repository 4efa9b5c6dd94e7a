// Stand-in for the render library's blend functions: source and destination factors of the colour.
package com.mojang.renderpearl.api.pipeline;

public record BlendFunction(String source, String destination) {
    public static final BlendFunction TRANSLUCENT_PREMULTIPLIED_ALPHA = new BlendFunction("ONE", "ONE_MINUS_SRC_ALPHA");
}
