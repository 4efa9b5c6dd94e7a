package dev.quanovan.dev;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.backend.vulkan.VulkanDevice;

import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.vulkan.VK13;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceProperties;
import org.lwjgl.vulkan.VkQueryPoolCreateInfo;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSubmitInfo;

import static org.lwjgl.vulkan.VK10.*;

/**
 * GPU frame times from Vulkan timestamp queries on RenderPearl's device. At the start of a render
 * frame and before its end a small command buffer of its own writes a timestamp
 * (vkCmdWriteTimestamp2, ALL_COMMANDS) on the graphics queue, so the pair brackets the frame's
 * work in submission order. Results are polled without waiting.
 *
 * <p>Each of {@link #SLOTS} frame slots owns two queries and two pre-recorded command buffers. A
 * slot is reused once its results have been read; a frame that finds its slot still pending is
 * skipped and counted.
 */
final class GpuFrameTimer {
	private static final int SLOTS = 64;

	private final VkDevice device;
	private final VkQueue queue;
	/** Nanoseconds per timestamp tick. */
	private final float timestampPeriod;
	private long queryPool = VK_NULL_HANDLE;
	private long commandPool = VK_NULL_HANDLE;
	private final VkCommandBuffer[] buffers = new VkCommandBuffer[2 * SLOTS];
	private final boolean[] pending = new boolean[SLOTS];
	private final FrameTimes times;
	private int next;
	private int open = -1;
	private int pendingCount;
	private int skipped;

	private GpuFrameTimer(VkDevice device, VkQueue queue, int expectedFrames) {
		this.device = device;
		this.queue = queue;
		this.times = new FrameTimes(expectedFrames);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			VkPhysicalDeviceProperties properties = VkPhysicalDeviceProperties.malloc(stack);
			vkGetPhysicalDeviceProperties(device.getPhysicalDevice(), properties);
			timestampPeriod = properties.limits().timestampPeriod();
			int family = graphicsFamily(stack);
			LongBuffer handle = stack.mallocLong(1);
			check(vkCreateQueryPool(device, VkQueryPoolCreateInfo.calloc(stack).sType$Default()
					.queryType(VK_QUERY_TYPE_TIMESTAMP).queryCount(2 * SLOTS), null, handle), "vkCreateQueryPool");
			queryPool = handle.get(0);
			check(vkCreateCommandPool(device, VkCommandPoolCreateInfo.calloc(stack).sType$Default()
					.queueFamilyIndex(family), null, handle), "vkCreateCommandPool");
			commandPool = handle.get(0);
			PointerBuffer pointers = stack.mallocPointer(2 * SLOTS);
			check(vkAllocateCommandBuffers(device, VkCommandBufferAllocateInfo.calloc(stack).sType$Default()
					.commandPool(commandPool).level(VK_COMMAND_BUFFER_LEVEL_PRIMARY).commandBufferCount(2 * SLOTS),
					pointers), "vkAllocateCommandBuffers");
			for (int query = 0; query < 2 * SLOTS; query++) {
				VkCommandBuffer buffer = new VkCommandBuffer(pointers.get(query), device);
				// Simultaneous use: a buffer may be submitted again while its last run is not yet
				// retired, once its query has been read.
				check(vkBeginCommandBuffer(buffer, VkCommandBufferBeginInfo.calloc(stack).sType$Default()
						.flags(VK_COMMAND_BUFFER_USAGE_SIMULTANEOUS_USE_BIT)), "vkBeginCommandBuffer");
				vkCmdResetQueryPool(buffer, queryPool, query, 1);
				VK13.vkCmdWriteTimestamp2(buffer, VK13.VK_PIPELINE_STAGE_2_ALL_COMMANDS_BIT, queryPool, query);
				check(vkEndCommandBuffer(buffer), "vkEndCommandBuffer");
				buffers[query] = buffer;
			}
		} catch (RuntimeException error) {
			close();
			throw error;
		}
	}

	/** A timer on the game's device; throws when it is not RenderPearl's Vulkan device or has no timestamps. */
	static GpuFrameTimer create(int expectedFrames) {
		GpuDevice device = RenderSystem.getDevice();
		if (!(device instanceof VulkanDevice vulkan)) {
			throw new IllegalStateException("GPU timestamps need RenderPearl's Vulkan backend, the device is "
					+ device.getClass().getSimpleName());
		}
		return new GpuFrameTimer(vulkan.vkDevice(), vulkan.graphicsQueue().vkQueue(), expectedFrames);
	}

	/** The first queue family with graphics and timestamps: the one the device's graphics queue comes from. */
	private int graphicsFamily(MemoryStack stack) {
		IntBuffer count = stack.mallocInt(1);
		vkGetPhysicalDeviceQueueFamilyProperties(device.getPhysicalDevice(), count, null);
		VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.malloc(count.get(0), stack);
		vkGetPhysicalDeviceQueueFamilyProperties(device.getPhysicalDevice(), count, families);
		for (int i = 0; i < families.capacity(); i++) {
			if ((families.get(i).queueFlags() & VK_QUEUE_GRAPHICS_BIT) != 0) {
				if (families.get(i).timestampValidBits() == 0) {
					throw new IllegalStateException("the graphics queue has no timestamps");
				}
				return i;
			}
		}
		throw new IllegalStateException("no graphics queue family");
	}

	private static void check(int result, String call) {
		if (result != VK_SUCCESS) {
			throw new IllegalStateException(call + " failed: " + result);
		}
	}

	/** The render frame begins: its start timestamp is submitted. */
	void begin() {
		if (pending[next]) {
			skipped++;
			return;
		}
		submit(buffers[2 * next]);
		open = next;
	}

	/** The frame's work is submitted: its end timestamp follows it. */
	void end() {
		if (open < 0) {
			return;
		}
		submit(buffers[2 * open + 1]);
		pending[open] = true;
		pendingCount++;
		next = (open + 1) % SLOTS;
		open = -1;
	}

	private void submit(VkCommandBuffer buffer) {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			check(vkQueueSubmit(queue, VkSubmitInfo.calloc(stack).sType$Default().pCommandBuffers(stack.pointers(buffer)),
					VK_NULL_HANDLE), "vkQueueSubmit");
		}
	}

	/** Reads the frames whose two timestamps have both arrived, without waiting for the rest. */
	void poll() {
		try (MemoryStack stack = MemoryStack.stackPush()) {
			// Timestamp and availability for each of the two queries.
			LongBuffer results = stack.mallocLong(4);
			for (int slot = 0; slot < SLOTS; slot++) {
				if (!pending[slot]) {
					continue;
				}
				vkGetQueryPoolResults(device, queryPool, 2 * slot, 2, results, 16,
						VK_QUERY_RESULT_64_BIT | VK_QUERY_RESULT_WITH_AVAILABILITY_BIT);
				if (results.get(1) != 0 && results.get(3) != 0) {
					times.add((long) ((results.get(2) - results.get(0)) * (double) timestampPeriod));
					pending[slot] = false;
					pendingCount--;
				}
			}
		}
	}

	int pendingCount() {
		return pendingCount;
	}

	/** Frees the queries and command buffers; only once no frame is pending. */
	void close() {
		if (commandPool != VK_NULL_HANDLE) {
			vkDestroyCommandPool(device, commandPool, null);
			commandPool = VK_NULL_HANDLE;
		}
		if (queryPool != VK_NULL_HANDLE) {
			vkDestroyQueryPool(device, queryPool, null);
			queryPool = VK_NULL_HANDLE;
		}
	}

	Map<String, Object> report(String method) {
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("available", true);
		report.put("method", method);
		report.put("timestampPeriodNs", timestampPeriod);
		report.put("count", times.size());
		report.put("skippedFrames", skipped);
		report.put("pendingAtEnd", pendingCount);
		report.put("frameMs", FrameStats.of(times.toArray()).frameMsMap());
		return report;
	}
}
