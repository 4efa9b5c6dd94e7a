// Stand-in for the game's shader manager: shader sources read from assets/<namespace>/shaders/ on the
// class path, each file loaded once through loadShader into the manager's table.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableMap;
import com.mojang.renderpearl.api.pipeline.ShaderType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class ShaderManager {
    private final Map<Identifier, String> sources = new ConcurrentHashMap<>();

    /** The source of a shader: {@code ns:path} names the file {@code ns:shaders/path.vsh} or {@code .fsh}. */
    public String getShader(Identifier id, ShaderType type) {
        Identifier file = Identifier.fromNamespaceAndPath(id.getNamespace(),
                "shaders/" + id.getPath() + "." + type.extension());
        return sources.computeIfAbsent(file, key -> {
            Resource resource = Resource.fromClassPath(key);
            if (resource == null) {
                throw new IllegalStateException("Missing shader " + key);
            }
            ImmutableMap.Builder<Identifier, String> shaders = ImmutableMap.builder();
            loadShader(key, resource, type, shaders);
            return shaders.buildOrThrow().get(key);
        });
    }

    /** Forgets the loaded sources, as a resource reload does. */
    public void reload() {
        sources.clear();
    }

    private static void loadShader(Identifier id, Resource resource, ShaderType type,
                                   ImmutableMap.Builder<Identifier, String> shaders) {
        try {
            shaders.put(id, resource.readString());
        } catch (IOException e) {
            throw new UncheckedIOException("Could not read " + type + " shader " + id, e);
        }
    }
}
