/*
 * Runs OpenSLSoundPool against files written into a temporary folder and against a raw resource.
 * It checks the ids that load and play hand out, and the failures caused by bad arguments, bad
 * files and use after release.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The native backend, which runs on libsamplerate and the stand-in libjni_queen. */
@RunWith(RobolectricTestRunner.class)
public class OpenSLSoundPoolTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private String write(String name, String content) throws IOException {
		File file = folder.newFile(name);
		// Content is written as ASCII so the header bytes come out exactly as spelled.
		Files.write(file.toPath(), content.getBytes("US-ASCII"));
		return file.getPath();
	}

	@Test
	public void loadsPlaysAndReleases() throws IOException {
		OpenSLSoundPool pool = new OpenSLSoundPool(2, 44100, 256);
		int wav = pool.load(write("a.wav", "RIFF\0\0\0\0WAVEfmt "), 0);
		int mp3 = pool.load(write("b.mp3", "ID3 frames"), 0);
		// Sound ids count up from 1 in load order, for a WAVE header and an ID3 header alike.
		assertEquals(1, wav);
		assertEquals(2, mp3);

		int stream = pool.play(wav, 0.8f, 0.8f, 0, 0, 1.2f);
		assertTrue(stream > 0);
		// An id never handed out by load plays nothing and gives stream 0.
		assertEquals(0, pool.play(3, 1f, 1f));
		pool.setRate(stream, 0.5f);
		pool.setVolume(stream, 0.3f, 0.3f);
		pool.stop(stream);
		pool.release();
		OpenSLSoundPool.closeOpenSLStream();
	}

	@Test
	public void loadsARawResource() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		int resId = context.getResources().getIdentifier("tone", "raw", context.getPackageName());
		OpenSLSoundPool pool = new OpenSLSoundPool(1, 48000, 192);
		assertEquals(1, pool.load(context, resId, 0, true));
		assertEquals(2, pool.load(context, resId, 0));
		pool.release();
		// After release this overload gives -1, while the path overload in errorPaths throws
		// IllegalStateException.
		assertEquals(-1, pool.load(context, resId, 0));
	}

	@Test
	public void errorPaths() throws IOException, InterruptedException {
		assertThrows(IOException.class, () -> new OpenSLSoundPool(2, 0, 256));
		assertThrows(IOException.class, () -> new OpenSLSoundPool(0, 44100, 256));

		OpenSLSoundPool pool = new OpenSLSoundPool(2, 44100, 256);
		assertEquals(-1, pool.load(new File(folder.getRoot(), "missing.wav").getPath(), 0));
		// The same ID3 content loaded as b.mp3 in loadsPlaysAndReleases, so it is a .wav name over
		// non-WAVE content that fails here.
		assertEquals(-1, pool.load(write("fake.wav", "ID3 not a wave file"), 0));
		assertThrows(Resources.NotFoundException.class, () -> pool.load(RuntimeEnvironment.getApplication(), 0, 0));
		// Release runs on a daemon thread with a five-second join, so a release that blocks fails
		// the test instead of hanging it.
		Thread release = new Thread(pool::release);
		release.setDaemon(true);
		release.start();
		release.join(5000);
		assertFalse(release.isAlive());
		assertThrows(IllegalStateException.class, () -> pool.play(1, 1f, 1f));
		assertThrows(IllegalStateException.class, () -> pool.load(write("c.wav", "RIFF"), 0));
		pool.release();
	}
}
