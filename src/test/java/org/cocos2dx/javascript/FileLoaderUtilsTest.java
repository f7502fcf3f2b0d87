/*
 * Exercises FileLoaderUtils.get with remote URLs and local paths, recording every callback in a
 * Told listener. Results for downloads arrive through main-looper tasks, so waitFor polls a
 * condition that also advances the looper itself. setUp calls FileLoaderUtils.init again before
 * each test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** FileLoaderUtils against the stand-in image host. */
@RunWith(RobolectricTestRunner.class)
public class FileLoaderUtilsTest {
	private static final String PNG = "https://api.quizapp.example/2/q_sign.png";

	/** What one listener was told. */
	static class Told implements FileLoaderUtils.OnFileLoadListener {
		String path, error;
		boolean fromCache;

		public void OnSuccess(String filepath, boolean cache) {
			path = filepath;
			fromCache = cache;
		}

		public void OnError(String reason) {
			error = reason;
		}

		public void OnLoading() {
		}
	}

	@Before
	public void setUp() {
		FileLoaderUtils.init(RuntimeEnvironment.getApplication(), 5, 30000);
	}

	/**
	 * Checks the condition every 20 ms and fails after 20000 ms; the supplier is what runs looper
	 * tasks.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out");
		}
	}

	@Test
	public void aSecondRequestJoinsTheRunningOneAndTheFileIsThenCached() throws Exception {
		Told first = new Told(), second = new Told(), later = new Told();
		// Both requests for the same URL start before either can finish.
		FileLoaderUtils.get(PNG, first, true, "");
		FileLoaderUtils.get(PNG, second, true, "");
		// One task at a time: the message that tells the first listener tells the second too.
		waitFor(() -> {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
			// Only the first listener is polled; the later asserts expect the second to be set by
			// that same task.
			return first.path != null;
		});
		assertTrue(first.path, first.path.endsWith(".png"));
		assertEquals(first.path, second.path);
		assertFalse(first.fromCache || second.fromCache);
		// The saved file must match the server's source image byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/images/q_sign.png").toPath()),
				Files.readAllBytes(new File(first.path).toPath()));

		// With the file cached, the third request answers at once without running the looper,
		// flagged as from cache.
		FileLoaderUtils.get(PNG, later, true, "");
		assertEquals(first.path, later.path);
		assertTrue(later.fromCache);
	}

	@Test
	public void missingFilesLocalOrRemoteAreErrors() throws Exception {
		Told missing = new Told(), local = new Told(), remote = new Told();
		// A local path that does not exist errors synchronously with "file not exist".
		FileLoaderUtils.get("/no/such/q_sign.png", missing, true, "");
		assertEquals("file not exist", missing.error);
		String here = new File("stubs/server/images/q_sign.png").getAbsolutePath();
		// An existing local path is returned unchanged and counts as from cache.
		FileLoaderUtils.get(here, local, true, "");
		assertEquals(here, local.path);
		assertTrue(local.fromCache);

		// A remote file the server lacks ends in "http error" and no path.
		FileLoaderUtils.get("https://api.quizapp.example/2/none.png", remote, true, "");
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return remote.error != null;
		});
		assertEquals("http error", remote.error);
		assertNull(remote.path);
	}
}
