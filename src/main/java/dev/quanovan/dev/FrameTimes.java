package dev.quanovan.dev;

import java.util.Arrays;

/** A growable list of frame times in nanoseconds, filled on the client thread. */
final class FrameTimes {
	private long[] values;
	private int size;

	FrameTimes(int expected) {
		values = new long[Math.max(16, expected)];
	}

	void add(long nanos) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = nanos;
	}

	int size() {
		return size;
	}

	long[] toArray() {
		return Arrays.copyOf(values, size);
	}
}
