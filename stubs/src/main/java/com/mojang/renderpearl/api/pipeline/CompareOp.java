// Stand-in for the render library's depth comparisons.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    ALWAYS_PASS,
    EQUAL,
    GREATER_THAN_OR_EQUAL
}
