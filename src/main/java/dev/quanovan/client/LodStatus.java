package dev.quanovan.client;

/**
 * What the session knows about its own standing.
 */
public final class LodStatus {
	/**
	 * Volatile so readers on other threads see the last value written.
	 */
	private static volatile boolean fullCoverage;
	/**
	 * Stays at -1 until the session sets a limit.
	 */
	private static volatile int memoryLimitedRadiusChunks = -1;

	private LodStatus() {}

	/** Whether the LODs cover the full radius. */
	public static boolean fullCoverage() { return fullCoverage; }
	static void setFullCoverage(boolean value) { fullCoverage = value; }

	/** The radius the memory budget limits the LODs to, in chunks, or {@code -1} when no budget binds. */
	public static int memoryLimitedRadiusChunks() { return memoryLimitedRadiusChunks; }
	static void setMemoryLimitedRadiusChunks(int value) { memoryLimitedRadiusChunks = value; }
}
