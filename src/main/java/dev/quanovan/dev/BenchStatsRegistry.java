package dev.quanovan.dev;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The registered report sections, gathered for the report. */
final class BenchStatsRegistry {
	/** Copy-on-write: registrations come from any thread while a report may be read. */
	static final List<BenchStats> SOURCES = new CopyOnWriteArrayList<>();

	private BenchStatsRegistry() {
	}

	/** Name to snapshot, in registration order; mutable, so the report can add its own sections. */
	static Map<String, Object> snapshotAll(Collection<BenchStats> sources) {
		Map<String, Object> all = new LinkedHashMap<>();
		for (BenchStats source : sources) {
			all.put(source.name(), source.snapshot());
		}
		return all;
	}
}
