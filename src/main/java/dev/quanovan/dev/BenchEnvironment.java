/*
 * Gathers what a bench run ran on into insertion-ordered maps for the report: OS, cores and
 * memory, the JVM, the window, the GPU device class, render distance and frame limit, and every
 * LOD setting by key. It also lists other processes whose command line names a game client main
 * class, and sums collection counts and times over all garbage collectors. The methods are static
 * and keep no state. Of them, only collect calls jvm and window.
 */
package dev.quanovan.dev;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.device.GpuDevice;

import dev.quanovan.config.ConfigFile;
import dev.quanovan.config.ConfigStore;
import dev.quanovan.config.LodConfig;
import dev.quanovan.config.Machine;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;

/** What the bench ran on: machine, JVM, window, game options, LOD settings, and other game clients. */
final class BenchEnvironment {
	/** Main classes of a game client, as they show in a process's command line. */
	private static final String[] CLIENT_MAINS = {"net.minecraft.client.main.Main", "KnotClient"};

	private BenchEnvironment() {
	}

	static Map<String, Object> collect(Minecraft minecraft) {
		// LinkedHashMap keeps the put order, so the report's keys come out in this order.
		Map<String, Object> environment = new LinkedHashMap<>();
		Machine machine = Machine.current();
		environment.put("os", System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
				+ System.getProperty("os.arch"));
		environment.put("cores", machine.cores());
		environment.put("memoryBytes", machine.memoryBytes());
		environment.put("jvm", jvm());
		environment.put("window", window(minecraft.getWindow()));
		GpuDevice device = RenderSystem.tryGetDevice();
		// With no device the entry is kept as a null, which the report's JSON writes out rather
		// than dropping.
		environment.put("gpuDevice", device == null ? null : device.getClass().getSimpleName());
		environment.put("renderDistance", minecraft.options.getEffectiveRenderDistance());
		environment.put("framerateLimit", minecraft.options.framerateLimit().get());
		LodConfig settings = ConfigStore.get().current();
		Map<String, Object> lod = new LinkedHashMap<>();
		// One entry per key, in LodConfig.KEYS order, with each value as ConfigFile renders it for
		// the current settings.
		for (String key : LodConfig.KEYS) {
			lod.put(key, ConfigFile.value(settings, key));
		}
		environment.put("lodSettings", lod);
		return environment;
	}

	/** Other running game clients, as "pid command"; they share the GPU and skew the numbers. */
	static List<String> otherClients() {
		long self = ProcessHandle.current().pid();
		List<String> clients = new ArrayList<>();
		// The own pid is skipped so the running client never lists itself.
		ProcessHandle.allProcesses().filter(process -> process.pid() != self).forEach(process -> {
			// A command line the OS won't reveal becomes "", which matches no main class.
			String line = process.info().commandLine().orElse("");
			for (String main : CLIENT_MAINS) {
				if (line.contains(main)) {
					clients.add(process.pid() + " " + process.info().command().orElse("?"));
					// This return leaves only this process's lambda, so a line naming both mains
					// is still added once.
					return;
				}
			}
		});
		return clients;
	}

	/** Collections so far and their total milliseconds, over every collector. */
	static long[] gcTotals() {
		long count = 0;
		long millis = 0;
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			// -1 means the collector does not report it.
			count += Math.max(0, bean.getCollectionCount());
			millis += Math.max(0, bean.getCollectionTime());
		}
		// Index 0 is the count, index 1 the milliseconds: collectors at 5 and 40 ms plus 2 and 120
		// ms give {7, 160}.
		return new long[] {count, millis};
	}

	static Map<String, Object> jvm() {
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		Map<String, Object> jvm = new LinkedHashMap<>();
		jvm.put("version", Runtime.version().toString());
		jvm.put("vm", runtime.getVmName() + " (" + runtime.getVmVendor() + ")");
		List<String> collectors = new ArrayList<>();
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			collectors.add(bean.getName());
		}
		jvm.put("collectors", collectors);
		jvm.put("maxHeapBytes", Runtime.getRuntime().maxMemory());
		// Committed heap minus its free part, so it says nothing about the max heap.
		jvm.put("usedHeapBytes", Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		// Uptime comes in milliseconds: 90500 becomes 90.5.
		jvm.put("uptimeSeconds", runtime.getUptime() / 1000.0);
		jvm.put("arguments", runtime.getInputArguments());
		return jvm;
	}

	static Object window(Window window) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("width", window.getWidth());
		map.put("height", window.getHeight());
		map.put("guiScale", window.getGuiScale());
		return map;
	}
}
