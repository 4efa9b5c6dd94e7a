// Stand-in for one file of the game's resource packs, here read from the class path under assets/.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

public final class Resource {
    private final URL url;

    private Resource(URL url) {
        this.url = url;
    }

    /** The file {@code assets/<namespace>/<path>} on the class path, or null when there is none. */
    public static Resource fromClassPath(Identifier file) {
        URL url = Resource.class.getClassLoader()
                .getResource("assets/" + file.getNamespace() + "/" + file.getPath());
        return url == null ? null : new Resource(url);
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }

    public String readString() throws IOException {
        try (InputStream in = open()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
