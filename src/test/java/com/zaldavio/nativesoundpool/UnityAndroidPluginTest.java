/*
 * Calls the static UnityAndroidPlugin entry points by pool name, as Unity would, and inspects the
 * JavaSoundPool behind that name through SoundPoolManager. A shadow SoundPool records setVolume
 * and stop calls into a shared list. The fade tests poll that list because the fades run on other
 * threads. After each test the pool is recycled and the list cleared, and the next pool() call
 * gets a fresh pool for the name.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The sound pool through UnityAndroidPlugin, as Unity calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnityAndroidPluginTest.RecordingSoundPool.class)
public class UnityAndroidPluginTest {
	private static final String POOL = "piano";

	/** Robolectric's SoundPool keeps no trace of setVolume and stop: this one records them. */
	@Implements(SoundPool.class)
	public static class RecordingSoundPool extends ShadowSoundPool {
		/**
		 * A copy-on-write list, since fade threads add to it while the test thread reads it.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<String>();

		@Implementation
		protected void setVolume(int streamID, float leftVolume, float rightVolume) {
			calls.add("volume " + streamID + " " + leftVolume);
		}

		@Implementation
		protected void stop(int streamID) {
			calls.add("stop " + streamID);
		}
	}

	@After
	public void recycle() {
		UnityAndroidPlugin.recycleResource(POOL);
		RecordingSoundPool.calls.clear();
	}

	private static JavaSoundPool pool() {
		return (JavaSoundPool) SoundPoolManager.getInstance().getSoundPoolByName(POOL);
	}

	private static List<Float> volumesUntilStop(int stream) throws InterruptedException {
		// Waits at most about 2 seconds (100 polls of 20 ms) for the stop, then returns the
		// volumes set on that stream in call order.
		for (int i = 0; i < 100 && !RecordingSoundPool.calls.contains("stop " + stream); i++)
			Thread.sleep(20);
		assertTrue(RecordingSoundPool.calls.contains("stop " + stream));
		List<Float> volumes = new ArrayList<Float>();
		for (String call : RecordingSoundPool.calls)
			if (call.startsWith("volume " + stream + " "))
				volumes.add(Float.parseFloat(call.split(" ")[2]));
		return volumes;
	}

	private static void assertFadesDownFrom(float first, List<Float> volumes) {
		assertEquals(first, volumes.get(0), 0.001f);
		for (int i = 1; i < volumes.size(); i++)
			assertTrue(volumes.get(i) < volumes.get(i - 1));
		assertTrue(volumes.get(volumes.size() - 1) <= 0);
	}

	@Test
	public void createSoundPoolMakesOneJavaPoolPerName() {
		UnityAndroidPlugin.startupAndroidEngine();
		assertTrue(UnityAndroidPlugin.createSoundPool(POOL));
		SoundPoolIf first = SoundPoolManager.getInstance().getSoundPoolByName(POOL);
		assertTrue(first instanceof JavaSoundPool);
		assertSame(first, SoundPoolManager.getInstance().getSoundPoolByName(POOL));
	}

	@Test
	public void loadMapsResourceIndexAndPlayRecordsStreamByNote() {
		int soundId = UnityAndroidPlugin.loadSoundWithFileName(POOL, "/sdcard/c4.wav", 3);
		assertTrue(soundId > 0);
		// The resource index given at load maps back to the sound id the pool returned.
		assertEquals(soundId, pool().getSoundIDbyResIndex(3));

		// The arguments are pool, note 60, resource index 3, volume 0.7 and rate 1.5; the stream
		// is stored under the note.
		int stream = UnityAndroidPlugin.playSoundWithID(POOL, 60, 3, 0.7f, 1.5f);
		assertEquals(stream, pool().getStreamIdByNote(60));
		ShadowSoundPool.Playback playback = shadowOf(pool().pool).getPathPlaybacks("/sdcard/c4.wav").get(0);
		assertEquals(soundId, playback.soundId);
		// The single volume argument is used for both left and right.
		assertEquals(0.7f, playback.leftVolume, 0f);
		assertEquals(0.7f, playback.rightVolume, 0f);
		assertEquals(1.5f, playback.rate, 0f);
	}

	@Test
	public void loadFromRawResource() {
		Context context = RuntimeEnvironment.getApplication();
		int resId = context.getResources().getIdentifier("tone", "raw", context.getPackageName());
		assertTrue(resId != 0);
		int soundId = pool().load(context, resId, 1);
		pool().play(soundId, 1f, 1f);
		assertTrue(shadowOf(pool().pool).wasResourcePlayed(resId));
	}

	@Test
	public void fixedTimePlayFadesOutAndStops() throws InterruptedException {
		UnityAndroidPlugin.loadSoundWithFileName(POOL, "/sdcard/c4.wav", 0);
		int stream = UnityAndroidPlugin.playSoundWithIDWithFixedTime(POOL, 60, 0, 1f, 1f, 100);
		assertEquals(stream, pool().getStreamIdByNote(60));
		// Nothing is recorded right after the call: the fade and the stop come later on another
		// thread, starting from 0.9.
		assertTrue(RecordingSoundPool.calls.isEmpty());
		assertFadesDownFrom(0.9f, volumesUntilStop(stream));
	}

	@Test
	public void releaseFadesTheNotesStreamAndTouchWaits() throws InterruptedException {
		UnityAndroidPlugin.loadSoundWithFileName(POOL, "/sdcard/c4.wav", 0);
		int stream = UnityAndroidPlugin.playSoundWithID(POOL, 60, 0, 1f, 1f);
		UnityAndroidPlugin.stopSoundFadeOutWithID(POOL, 60);
		// Releasing a note fades from 0.5 down to zero or below, then stops the stream stored for
		// that note.
		assertFadesDownFrom(0.5f, volumesUntilStop(stream));

		RecordingSoundPool.calls.clear();
		UnityAndroidPlugin.stopSoundFadeOutWithID4Touch(POOL, 60);
		// The touch variant waits before fading: 300 ms later nothing is recorded yet, but the
		// same fade from 0.5 follows.
		Thread.sleep(300);
		assertTrue(RecordingSoundPool.calls.isEmpty());
		assertFadesDownFrom(0.5f, volumesUntilStop(stream));
	}

	@Test
	public void stopAllStopsEveryNoteAtOnce() {
		pool().setSteamIDByNote(60, 7);
		pool().setSteamIDByNote(108, 9);
		UnityAndroidPlugin.stopAllSoundImmediately(POOL);
		assertTrue(RecordingSoundPool.calls.contains("stop 7"));
		assertTrue(RecordingSoundPool.calls.contains("stop 9"));
		// The exact count of 109 means stopAllSoundImmediately records more calls than the two for
		// stored streams.
		assertEquals(109, RecordingSoundPool.calls.size());
	}

	@Test
	public void recycleReleasesThePoolAndTheNameGetsAFreshOne() {
		JavaSoundPool old = pool();
		UnityAndroidPlugin.recycleResource(POOL);
		// recycleResource clears the released pool's SoundPool field.
		assertEquals(null, old.pool);
		assertNotSame(old, pool());
	}
}
