package com.ixnorel.dcw20.tool;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

/**
 * A socat pty pair, the tool's end listed by Devcon as the DCW20, and the DCW20 device stand-in
 * started as its own process on the other end.
 */
public class TestLink {
	public final File mDir;
	public final String mPort;
	public final String mDevPort;
	private final List<Process> mProcesses = new ArrayList<Process>();

	public TestLink() throws Exception {
		mDir = Files.createTempDirectory("dcw20").toFile();
		mPort = new File(mDir, "tty").getPath();
		mDevPort = new File(mDir, "tty-dev").getPath();
		// raw,echo=0 passes bytes through unchanged with no echo. link= gives fixed paths inside
		// the temp folder.
		mProcesses.add(new ProcessBuilder("socat", "pty,link=" + mPort + ",raw,echo=0",
				"pty,link=" + mDevPort + ",raw,echo=0").inheritIO().start());
		// socat creates the links after start returns, so this polls until both exist.
		waitFor(() -> new File(mPort).exists() && new File(mDevPort).exists(), 5000);
		System.setProperty("devcon.ports", mPort + "=1209:DC20");
	}

	/** Starts the device stand-in serving these values, and returns once it serves them. */
	public Process startStandIn(String values) throws IOException {
		File file = new File(mDir, "values.properties");
		Files.writeString(file.toPath(), values);
		// Uses this JVM's java and the tests' class path so that Dcw20StandIn is found.
		Process standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.ixnorel.dcw20.standin.Dcw20StandIn", mDevPort,
				file.getPath()).redirectErrorStream(true).start();
		mProcesses.add(standIn);
		BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		// Blocks until the ready line. If the process exits first, readLine gives null and
		// startsWith throws.
		while (!out.readLine().startsWith("DCW20 stand-in serving")) {
		}
		return standIn;
	}

	/** Rewrites the stand-in's values file so that it reads it again. */
	public void setValues(String values) throws IOException {
		File file = new File(mDir, "values.properties");
		Files.writeString(file.toPath(), values);
		// The process reloads only when lastModified changes. Setting it 2 s ahead makes a rewrite
		// within the same timestamp still count as a change.
		file.setLastModified(System.currentTimeMillis() + 2000);
	}

	public void close() {
		for (Process process : mProcesses) {
			process.destroyForcibly();
		}
	}

	/** The components below root, windows included, of that type that pass the filter. */
	public static <T> List<T> find(Component root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<T>();
		// root itself is included when it matches.
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type, filter));
			}
		}
		return found;
	}

	/** The shown windows' components of that type that pass the filter. */
	public static <T> List<T> findShown(Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<T>();
		for (Window window : Window.getWindows()) {
			// Window.getWindows also lists disposed windows that are still referenced, so only
			// showing ones are searched.
			if (window.isShowing()) {
				found.addAll(find(window, type, filter));
			}
		}
		return found;
	}

	/**
	 * Polls every 50 ms and throws AssertionError once the timeout has passed. An exception from
	 * the condition propagates at once.
	 */
	public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in " + timeoutMs + " ms");
			}
			Thread.sleep(50);
		}
	}
}
