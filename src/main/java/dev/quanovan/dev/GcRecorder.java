package dev.quanovan.dev;

import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

/**
 * Records the JVM's garbage collections through their JMX notifications and lines them up
 * against the measured frames: which frames a collection fell into, and how many of the slow
 * frames (over twice the median) held one.
 */
final class GcRecorder {
	/** Collections listed one by one in the report; the rest are only counted. */
	private static final int LISTED = 100;

	private record Collection(String collector, String action, String cause, long startNanos, long durationMillis) {
	}

	/** Nanotime of the JVM start, the origin of the notifications' millisecond times. */
	private final long jvmStartNanos;
	private final List<NotificationEmitter> emitters = new ArrayList<>();
	private final NotificationListener listener = this::handle;
	private final List<Collection> collections = new ArrayList<>();
	private long windowStartNanos = Long.MIN_VALUE;
	private long windowEndNanos = Long.MAX_VALUE;

	private GcRecorder() {
		jvmStartNanos = System.nanoTime() - ManagementFactory.getRuntimeMXBean().getUptime() * 1_000_000L;
	}

	/** Listens to every collector; throws when the JVM offers no notifications. */
	static GcRecorder start() {
		GcRecorder recorder = new GcRecorder();
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			if (bean instanceof NotificationEmitter emitter) {
				emitter.addNotificationListener(recorder.listener, null, null);
				recorder.emitters.add(emitter);
			}
		}
		if (recorder.emitters.isEmpty()) {
			throw new IllegalStateException("no garbage collector sends notifications");
		}
		return recorder;
	}

	private void handle(Notification notification, Object handback) {
		if (!GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION.equals(notification.getType())) {
			return;
		}
		GarbageCollectionNotificationInfo info =
				GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
		long start = jvmStartNanos + info.getGcInfo().getStartTime() * 1_000_000L;
		synchronized (collections) {
			collections.add(new Collection(info.getGcName(), info.getGcAction(), info.getGcCause(), start,
					info.getGcInfo().getDuration()));
		}
	}

	/** Forgets the collections of the warm-up. */
	void beforeWindow() {
		synchronized (collections) {
			collections.clear();
		}
	}

	void windowStart() {
		windowStartNanos = System.nanoTime();
	}

	void windowEnd() {
		windowEndNanos = System.nanoTime();
	}

	/** The collections that started in the window, each placed in the frame it fell into. */
	Object report(long measureStartNanos, long[] frameNanos) {
		List<Collection> inWindow = new ArrayList<>();
		synchronized (collections) {
			for (Collection collection : collections) {
				if (collection.startNanos() >= windowStartNanos && collection.startNanos() <= windowEndNanos) {
					inWindow.add(collection);
				}
			}
		}
		// Frame i ends at ends[i], measured from the first frame start.
		long[] ends = new long[frameNanos.length];
		long end = measureStartNanos;
		for (int i = 0; i < frameNanos.length; i++) {
			end += frameNanos[i];
			ends[i] = end;
		}
		long[] sorted = frameNanos.clone();
		Arrays.sort(sorted);
		long slow = sorted.length == 0 ? Long.MAX_VALUE : 2 * sorted[sorted.length / 2];
		boolean[] hasGc = new boolean[frameNanos.length];
		long totalMillis = 0;
		long maxMillis = 0;
		Map<String, Integer> byCollector = new LinkedHashMap<>();
		List<Map<String, Object>> listed = new ArrayList<>();
		for (Collection collection : inWindow) {
			int frame = Arrays.binarySearch(ends, collection.startNanos());
			frame = frame >= 0 ? frame : -frame - 1;
			totalMillis += collection.durationMillis();
			maxMillis = Math.max(maxMillis, collection.durationMillis());
			byCollector.merge(collection.collector(), 1, Integer::sum);
			if (frame < frameNanos.length) {
				hasGc[frame] = true;
			}
			if (listed.size() < LISTED) {
				Map<String, Object> entry = new LinkedHashMap<>();
				entry.put("atSeconds", FrameStats.round((collection.startNanos() - measureStartNanos) / 1e9, 3));
				entry.put("collector", collection.collector());
				entry.put("action", collection.action());
				entry.put("cause", collection.cause());
				entry.put("ms", collection.durationMillis());
				entry.put("frameMs", frame < frameNanos.length ? FrameStats.round(frameNanos[frame] / 1e6, 3) : null);
				listed.add(entry);
			}
		}
		int slowFrames = 0;
		int slowFramesWithGc = 0;
		for (int i = 0; i < frameNanos.length; i++) {
			if (frameNanos[i] > slow) {
				slowFrames++;
				if (hasGc[i]) {
					slowFramesWithGc++;
				}
			}
		}
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("measure", "JMX garbage collection notifications that started in the measured window; "
				+ "slow frames take over twice the median frame time");
		report.put("count", inWindow.size());
		report.put("byCollector", byCollector);
		report.put("totalMs", totalMillis);
		report.put("maxMs", maxMillis);
		report.put("slowFrames", slowFrames);
		report.put("slowFramesWithGc", slowFramesWithGc);
		report.put("collections", listed);
		return report;
	}

	void close() {
		for (NotificationEmitter emitter : emitters) {
			try {
				emitter.removeNotificationListener(listener);
			} catch (ListenerNotFoundException gone) {
				// Already removed: nothing to undo.
			}
		}
		emitters.clear();
	}
}
