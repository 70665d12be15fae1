package org.renralor.android.rigiradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the tests: the stand-in radio API of stubs/ as the server, the main looper
 * idled for AsyncTask results, and System.exit kept from ending the test run.
 */
public class TestHost {
	/** Exit codes the app asked for. */
	public static final List<Integer> exits = new CopyOnWriteArrayList<Integer>();
	private static final String CONTROL = "https://api.radio-service.example/_";

	/**
	 * AsyncTask work waits here until waitFor runs it, so the screen is laid out first, as on a
	 * device where the fetches take longer than the first frame.
	 */
	private static PausedExecutorService background;

	/**
	 * Starts the stand-in unless it runs, resets its data, and installs the exit guard.
	 */
	public static void standIn() throws Exception {
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		if (!(System.getSecurityManager() instanceof ExitGuard)) System.setSecurityManager(new ExitGuard());
		startStandIn();
		control("reset", "");
	}

	public static void startStandIn() throws Exception {
		File dir = new File(System.getProperty("stubs.dir"));
		if (!listening()) {
			dir.mkdirs();
			Process p = new ProcessBuilder("python3", "stubs/radio_api.py", "--dir", dir.getPath())
					.redirectErrorStream(true).redirectOutput(new File(dir, "stand-in.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			for (int i = 0; i < 300 && !listening(); i++) Thread.sleep(50);
		}
	}

	public static void stopStandIn() throws Exception {
		ProcessHandle.allProcesses()
				.filter(p -> p.info().commandLine().orElse("").contains("stubs/radio_api.py"))
				.forEach(ProcessHandle::destroy);
		for (int i = 0; i < 300 && listening(); i++) Thread.sleep(50);
	}

	private static boolean listening() {
		try (Socket s = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** Merges JSON into the stand-in's station data. */
	public static void data(String json) {
		control("data", json);
	}

	/** The request paths the stand-in has seen, with their queries. */
	public static JsonArray requests() {
		return JsonParser.parseString(control("requests", null)).getAsJsonArray();
	}

	/** The sync= values of the API requests, in order. */
	public static List<String> syncs() {
		List<String> syncs = new ArrayList<String>();
		for (JsonElement r : requests()) {
			JsonObject query = r.getAsJsonObject().getAsJsonObject("query");
			if (query.has("sync")) syncs.add(query.get("sync").getAsString());
		}
		return syncs;
	}

	/** How many requests had key=value in their query. */
	public static int count(String key, String value) {
		int n = 0;
		for (JsonElement r : requests()) {
			JsonElement v = r.getAsJsonObject().getAsJsonObject("query").get(key);
			if (v != null && v.getAsString().equals(value)) n++;
		}
		return n;
	}

	public static int count(String path) {
		int n = 0;
		for (JsonElement r : requests()) if (r.getAsJsonObject().get("path").getAsString().equals(path)) n++;
		return n;
	}

	private static String control(String what, String body) {
		try {
			return send(what, body);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static String send(String what, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + what).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Gives the app's exit thread, which sleeps 2 s, up to 5 s to ask for the exit. */
	public static void awaitExit() throws InterruptedException {
		for (int i = 0; i < 50 && exits.isEmpty(); i++) Thread.sleep(100);
	}

	/** Lets the main looper's clock run on by that many seconds. */
	public static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Idles the main looper, 20 ms of its clock a step, and runs the AsyncTask work, until the
	 * condition holds, for 15 s at most.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Lets System.exit through only when no app or test code asked for it.
	 */
	static class ExitGuard extends SecurityManager {
		@Override
		public void checkPermission(Permission perm) {
		}

		@Override
		public void checkPermission(Permission perm, Object context) {
		}

		@Override
		public void checkExit(int status) {
			for (StackTraceElement e : new Throwable().getStackTrace()) {
				if (e.getClassName().startsWith("org.renralor.android.rigiradio.") && !e.getClassName().endsWith("ExitGuard")) {
					exits.add(status);
					throw new SecurityException("exit " + status);
				}
			}
		}
	}
}
