package dev.quanovan.dev;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/** The bench report as JSON: one line for the log, pretty-printed for the file. Nulls are kept. */
final class BenchJson {
	private static final Gson COMPACT = new GsonBuilder().serializeNulls().create();
	private static final Gson PRETTY = new GsonBuilder().serializeNulls().setPrettyPrinting().create();

	private BenchJson() {
	}

	static String compact(Map<String, Object> report) {
		return COMPACT.toJson(report);
	}

	/** Writes the report, creating {@code bench/} on the first run. */
	static void write(Path file, Map<String, Object> report) throws IOException {
		Files.createDirectories(file.toAbsolutePath().getParent());
		Files.writeString(file, PRETTY.toJson(report) + "\n", StandardCharsets.UTF_8);
	}
}
