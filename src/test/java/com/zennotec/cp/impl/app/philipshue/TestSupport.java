package com.zennotec.cp.impl.app.philipshue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Writes configurations for the gateway example and reads what the service prints: bus lines
 * ("bus <- id = value") and log lines.
 */
public class TestSupport {

	private static final BlockingQueue LINES = new LinkedBlockingQueue();

	static {
		// Installed once, when the class loads; only println(String) is captured, and every line
		// still reaches the console.
		System.setOut(new PrintStream(System.out, true) {
			public void println(String line) {
				LINES.add(line);
				super.println(line);
			}
		});
	}

	/**
	 * Writes a configuration file, single quotes standing for double ones, and forgets the lines
	 * printed so far.
	 */
	public static File config(String json) throws Exception {
		File file = File.createTempFile("gateway", ".json");
		Files.writeString(file.toPath(), json.replace('\'', '"'));
		// Dropping old lines keeps output of an earlier gateway out of the next assertions.
		LINES.clear();
		return file;
	}

	/**
	 * @return the next printed line that starts with the prefix, waiting up to 5 seconds
	 */
	public static String await(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		String line;
		// The wait shrinks to the time left, so 5 s bounds the whole call; lines without the
		// prefix are consumed and lost.
		while ((line = (String) LINES.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (line.startsWith(prefix)) {
				return line;
			}
		}
		throw new AssertionError("nothing printed starting with " + prefix);
	}

	/**
	 * @return the next count bus lines, without their "bus <- "
	 */
	public static List bus(int count) throws InterruptedException {
		List lines = new ArrayList();
		while (lines.size() < count) {
			// 7 is the length of "bus <- ".
			lines.add(await("bus <- ").substring(7));
		}
		return lines;
	}

	/**
	 * @return the bus lines printed within the time
	 */
	public static List quiet(long millis) throws InterruptedException {
		// Unlike bus, the lines keep their prefix; other lines are drained and lost.
		Thread.sleep(millis);
		List lines = new ArrayList();
		String line;
		while ((line = (String) LINES.poll()) != null) {
			if (line.startsWith("bus <- ")) {
				lines.add(line);
			}
		}
		return lines;
	}
}
