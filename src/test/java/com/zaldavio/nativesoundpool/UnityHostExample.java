/*
 * Runs the plug-in the way a Unity script would, in three passes: the Java sound pool through
 * UnityAndroidPlugin, then OpenSLSoundPool sized by DevicePropertyCalculator, then
 * MidiChannelPlayer. Sample paths and an optional SoundFont come from system properties. Each call
 * is printed with its result, so the output depends on the files given.
 */
package com.zaldavio.nativesoundpool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.zaldavio.nativesoundpool.bass.DevicePropertyCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays Unity's part: calls the plug-in as a Unity script does and prints each call with what it
 * returned. mvn test skips it; run it with
 * mvn -q test -Dtest=UnityHostExample -Dsamples=a.wav,b.mp3 -Dsoundfont=c.sf2
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	private static final String POOL = "piano";

	private static void print(String call, Object result) {
		System.out.println(call + " -> " + result);
	}

	@Test
	public void run() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		// An absent or empty samples property gives no samples, so only the fixed calls run;
		// otherwise the paths are split on commas.
		String[] samples = System.getProperty("samples", "").isEmpty() ? new String[0] : System.getProperty("samples").split(",");

		// the sound pool
		UnityAndroidPlugin.startupAndroidEngine();
		print("createSoundPool(" + POOL + ")", UnityAndroidPlugin.createSoundPool(POOL));
		for (int i = 0; i < samples.length; i++)
			print("loadSoundWithFileName(" + POOL + ", " + samples[i] + ", " + i + ")", UnityAndroidPlugin.loadSoundWithFileName(POOL, samples[i], i));
		for (int i = 0; i < samples.length; i++)
			print("playSoundWithID(" + POOL + ", " + (60 + i) + ", " + i + ", 1.0, 1.0)", UnityAndroidPlugin.playSoundWithID(POOL, 60 + i, i, 1f, 1f));
		print("playSoundWithIDWithFixedTime(" + POOL + ", 72, 0, 1.0, 1.5, 200)", UnityAndroidPlugin.playSoundWithIDWithFixedTime(POOL, 72, 0, 1f, 1.5f, 200));
		UnityAndroidPlugin.stopSoundFadeOutWithID(POOL, 60);
		print("stopSoundFadeOutWithID(" + POOL + ", 60)", "fading");
		UnityAndroidPlugin.stopSoundFadeOutWithID4Touch(POOL, 61);
		print("stopSoundFadeOutWithID4Touch(" + POOL + ", 61)", "fading in 500 ms");
		// the fades run on the pool's own threads
		Thread.sleep(1500);
		UnityAndroidPlugin.stopAllSoundImmediately(POOL);
		print("stopAllSoundImmediately(" + POOL + ")", "stopped");
		UnityAndroidPlugin.recycleResource(POOL);
		print("recycleResource(" + POOL + ")", "released");

		// the native backend
		int sampleRate = DevicePropertyCalculator.getRecommendedSampleRate(context);
		int bufferSize = DevicePropertyCalculator.getRecommendedBufferSize(context);
		// Two streams, at the sample rate and buffer size the device recommends.
		OpenSLSoundPool openSL = new OpenSLSoundPool(2, sampleRate, bufferSize);
		print("new OpenSLSoundPool(2, " + sampleRate + ", " + bufferSize + ")", "opened");
		for (String sample : samples) {
			int soundId = openSL.load(sample, 0);
			print("OpenSLSoundPool.load(" + sample + ", 0)", soundId);
			int stream = openSL.play(soundId, 1f, 1f);
			print("OpenSLSoundPool.play(" + soundId + ", 1.0, 1.0)", stream);
			openSL.setRate(stream, 1.5f);
			openSL.setVolume(stream, 0.5f, 0.5f);
			openSL.stop(stream);
			print("OpenSLSoundPool.setRate, setVolume, stop(" + stream + ")", "done");
		}
		openSL.release();
		OpenSLSoundPool.closeOpenSLStream();
		print("OpenSLSoundPool.release, closeOpenSLStream", "closed");

		// the MIDI player; the stand-in BASS prints each event it gets
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MidiChannelPlayer player = MidiChannelPlayer.getMidiPlayer(context);
		print("getMidiPlayer(context)", player);
		player.programChange(0, 0);
		// getBank and getProgramId read back the instrument the player now holds.
		print("programChange(0, 0)", "bank " + player.getBank() + ", program " + player.getProgramId());
		String soundfont = System.getProperty("soundfont");
		if (soundfont != null) {
			// The name follows instrument-bank-program.sf2, so programChange(1, 0) finds it.
			// Files.copy without options throws if that file is still there from an earlier run.
			Files.copy(Paths.get(soundfont), new File(Utils.getPatchPluginFolder(), "instrument-1-0.sf2").toPath());
			player.programChange(1, 0);
			print("programChange(1, 0)", "bank " + player.getBank() + ", program " + player.getProgramId());
		}
		player.playNote(60, 100);
		player.controlChange(7, 100);
		player.pitchBend(8192);
		player.stopNote(60);
		player.allNotesOff();
		print("playNote, controlChange, pitchBend, stopNote, allNotesOff", "sent");
		MidiChannelPlayer.closeMidiPlayer();
		print("closeMidiPlayer()", "closed");
	}
}
