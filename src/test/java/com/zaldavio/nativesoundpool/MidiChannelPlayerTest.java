/*
 * Drives MidiChannelPlayer and the Utils storage helpers with System.out redirected into a buffer,
 * since BASSMIDI.BASS_MIDI_StreamEvent prints each event it gets. sent() reduces those printed
 * lines to "chan event param" for comparison. The font tests depend on instrument-bank-program.sf2
 * files in Utils.getPatchPluginFolder() and on whether storage permission was granted.
 */
package com.zaldavio.nativesoundpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;

/** The MIDI player on the stand-in BASS, its instruments and the storage helpers. */
@RunWith(RobolectricTestRunner.class)
public class MidiChannelPlayerTest {
	private static final String ASSET = "soundbank/instrument-0-0.sf2";
	private final ByteArrayOutputStream events = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private Application context;
	private MidiChannelPlayer player;

	@Before
	public void open() {
		// Autoflush makes each println land in the buffer at once; close() puts the original
		// stream back.
		System.setOut(new PrintStream(events, true));
		context = RuntimeEnvironment.getApplication();
		player = MidiChannelPlayer.getMidiPlayer(context);
		// Drops the events sent while the player was opening, so each assertion sees only what the
		// test itself sent.
		sent();
	}

	@After
	public void close() {
		MidiChannelPlayer.closeMidiPlayer();
		System.setOut(stdout);
	}

	/** The events that reached a live stream since the last call, one "chan event param" a line. */
	private String sent() {
		StringBuilder lines = new StringBuilder();
		// Keeps only event lines for a nonzero handle, since BASS_MIDI_StreamCreate gives 0 when
		// BASS is not initialised. For example, "BASS_MIDI_StreamEvent stream=3 chan=0 event=144
		// param=25660" becomes "0 144 25660".
		for (String line : events.toString().split("\n"))
			if (line.startsWith("BASS_MIDI_StreamEvent stream=") && !line.startsWith("BASS_MIDI_StreamEvent stream=0 "))
				lines.append(line.replaceAll(".*chan=(\\d+) event=(\\d+) param=(\\d+)", "$1 $2 $3")).append('\n');
		events.reset();
		return lines.toString();
	}

	private static String programEvents(int bank, int program) {
		// For bank 1 and program 5 this gives the lines "0 0 1" and "0 192 5", with the bank event
		// before the program event.
		return "0 " + BASSMIDI.MIDI_EVENT_BANK + " " + bank + "\n0 " + BASSMIDI.MIDI_EVENT_PROGRAM + " " + program + "\n";
	}

	private void writeFont(String name) throws IOException {
		try (InputStream in = context.getAssets().open(ASSET)) {
			// Copies a real SoundFont from the app assets, so the header check in BASSMIDI passes.
			Files.copy(in, new File(Utils.getPatchPluginFolder(), name).toPath());
		}
	}

	@Test
	public void eventsReachTheStreamOnChannelZero() {
		player.playNote(60, 100);
		player.controlChange(7, 90);
		player.controlChange(1, 5);
		player.pitchBend(8192);
		player.stopNote(60);
		player.allNotesOff();
		player.systemReset();
		// No line is expected for controlChange(1, 5). The note on packs note and velocity as
		// MAKEWORD(60, 100) = 60 + 100 * 256 = 25660, the note off carries 60 alone, and
		// allNotesOff gives one line each for channels 0 and 1.
		assertEquals("0 " + BASSMIDI.MIDI_EVENT_NOTE + " " + BASS.Utils.MAKEWORD(60, 100) + "\n"
				+ "0 " + BASSMIDI.MIDI_EVENT_VOLUME + " 90\n"
				+ "0 " + BASSMIDI.MIDI_EVENT_PITCH + " 8192\n"
				+ "0 " + BASSMIDI.MIDI_EVENT_NOTE + " 60\n"
				+ "0 18 0\n1 18 0\n"
				+ "0 " + BASSMIDI.MIDI_EVENT_SYSTEM + " " + BASSMIDI.MIDI_SYSTEM_DEFAULT + "\n", sent());

		player.unbindMidiReceiver();
		player.playNote(60, 100);
		assertEquals("", sent());

		MidiChannelPlayer.closeMidiPlayer();
		player.playNote(60, 100);
		assertEquals("", sent());
		// getMidiPlayer builds a new instance after close; its first line comes before the note,
		// whose param is 61 + 1 * 256 = 317.
		MidiChannelPlayer fresh = MidiChannelPlayer.getMidiPlayer(context);
		assertNotSame(player, fresh);
		fresh.playNote(61, 1);
		assertEquals("0 61 4\n0 " + BASSMIDI.MIDI_EVENT_NOTE + " " + BASS.Utils.MAKEWORD(61, 1) + "\n", sent());
	}

	@Test
	public void bankZeroIsCopiedOnceWhenStorageIsGranted() {
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		player.programChange(0, 0);
		assertTrue(sent().endsWith(programEvents(0, 0)));
		File copy = new File(Utils.getPatchPluginFolder(), "instrument-0-0.sf2");
		assertTrue(copy.isFile());

		// The marked time lets the last check prove that reopening the player keeps the existing
		// copy instead of writing it again.
		copy.setLastModified(1000);
		MidiChannelPlayer.closeMidiPlayer();
		MidiChannelPlayer.getMidiPlayer(context).programChange(0, 0);
		assertTrue(sent().endsWith(programEvents(0, 0)));
		assertEquals(1000, copy.lastModified());
	}

	@Test
	public void bankZeroLoadsFromMemoryWhenStorageIsDenied() {
		player.programChange(0, 0);
		assertTrue(sent().endsWith(programEvents(0, 0)));
		assertFalse(new File(Utils.getPatchPluginFolder(), "instrument-0-0.sf2").exists());
	}

	@Test
	public void otherBanksLoadFromTheSoundbankFolderAndAFailedLoadIsTriedAgain() throws IOException {
		player.programChange(1, 5);
		assertEquals("", sent());
		// Ten bytes are fewer than the 12-byte header BASSMIDI reads, so this load fails too and
		// no program events follow.
		Files.write(new File(Utils.getPatchPluginFolder(), "instrument-1-5.sf2").toPath(), "not a font".getBytes());
		player.programChange(1, 5);
		assertEquals("", sent());

		// The failed name is not remembered: once a valid font sits under it, the same
		// programChange succeeds.
		new File(Utils.getPatchPluginFolder(), "instrument-1-5.sf2").delete();
		writeFont("instrument-1-5.sf2");
		player.programChange(1, 5);
		assertTrue(sent().endsWith(programEvents(1, 5)));
		writeFont("instrument-1-6.sf2");
		player.programChange(6);
		assertTrue(sent().endsWith(programEvents(1, 6)));
	}

	@Test
	public void storageHelpers() {
		String nora = Utils.checkExternalDir();
		assertTrue(new File(nora, ".nomedia").isFile());
		assertEquals(nora + File.separator + "Soundbank" + File.separator, Utils.getPatchPluginFolder());
		assertTrue(new File(Utils.getPatchPluginFolder()).isDirectory());
		// copyFile reports a missing asset as false rather than throwing.
		assertFalse(Utils.copyFile("soundbank/missing.sf2", nora + "/missing.sf2", context));
	}
}
