// Stand-in for the render library's AutoCloseable whose close() throws no checked exception.
package com.mojang.renderpearl.util;

@FunctionalInterface
public interface UncheckedAutoCloseable extends AutoCloseable {
    @Override
    void close();
}
