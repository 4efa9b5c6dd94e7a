// Stand-in for the game's Language: the en_us translations of every lang file on the class path
// (assets/<namespace>/lang/en_us.json of the game and of each mod).
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

public final class Language {
    private static volatile Language instance;

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = translations;
    }

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            language = reload();
        }
        return language;
    }

    /** Reads the lang files again, as a resource reload does. */
    public static synchronized Language reload() {
        Map<String, String> translations = new HashMap<>();
        try {
            ClassLoader loader = Language.class.getClassLoader();
            Enumeration<URL> roots = loader.getResources("assets");
            for (URL root : Collections.list(roots)) {
                readRoot(root.toURI(), translations);
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } catch (URISyntaxException error) {
            throw new IllegalStateException(error);
        }
        instance = new Language(Map.copyOf(translations));
        return instance;
    }

    private static void readRoot(URI root, Map<String, String> translations) throws IOException {
        if ("jar".equals(root.getScheme())) {
            try (FileSystem jar = FileSystems.newFileSystem(root, Map.of())) {
                readNamespaces(jar.provider().getPath(root), translations);
            } catch (java.nio.file.FileSystemAlreadyExistsException open) {
                readNamespaces(FileSystems.getFileSystem(root).provider().getPath(root), translations);
            }
        } else {
            readNamespaces(Path.of(root), translations);
        }
    }

    private static void readNamespaces(Path assets, Map<String, String> translations) throws IOException {
        try (Stream<Path> namespaces = Files.list(assets)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path file = namespace.resolve("lang").resolve("en_us.json");
                if (Files.isRegularFile(file)) {
                    JsonElement json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                        // Values are stored as written; the game's loader also rewrites %d and %f
                        // style patterns to %s, which this stub does not.
                        translations.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        }
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
