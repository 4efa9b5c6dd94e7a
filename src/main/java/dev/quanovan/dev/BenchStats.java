package dev.quanovan.dev;

import java.util.List;
import java.util.Map;

/** A section of the bench report's {@code extra}: a named snapshot that a part of the mod registers. */
public interface BenchStats {
	String name();

	Map<String, Object> snapshot();

	/** Sources register from static initializers and from any thread. */
	static void register(BenchStats stats) {
		BenchStatsRegistry.SOURCES.add(stats);
	}

	static List<BenchStats> registered() {
		return List.copyOf(BenchStatsRegistry.SOURCES);
	}
}
