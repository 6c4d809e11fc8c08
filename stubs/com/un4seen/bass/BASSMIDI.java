/*
 * Stand-in for BASSMIDI, the MIDI part of the BASS audio engine (see BASS.java). Streams and fonts
 * are handles with no sound behind them; each event is printed on standard output. Event numbers
 * follow the MIDI status bytes and controller numbers they stand for.
 */
package com.un4seen.bass;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class BASSMIDI {
	public static final int MIDI_EVENT_NOTE = 0x90;
	public static final int MIDI_EVENT_PROGRAM = 0xC0;
	public static final int MIDI_EVENT_PITCH = 0xE0;
	public static final int MIDI_EVENT_BANK = 0;
	public static final int MIDI_EVENT_VOLUME = 7;
	public static final int MIDI_EVENT_SUSTAIN = 64;
	public static final int MIDI_EVENT_RELEASE = 72;
	public static final int MIDI_EVENT_REVERB = 91;
	public static final int MIDI_EVENT_CHORUS = 93;
	public static final int MIDI_EVENT_SYSTEM = 0xFF;
	public static final int MIDI_SYSTEM_DEFAULT = 0;

	static final HashSet<Integer> streams = new HashSet<Integer>();
	static final HashSet<Integer> fonts = new HashSet<Integer>();
	private static int lastHandle;

	public static class BASS_MIDI_FONT {
		public int font;
		public int preset;
		public int bank;
	}

	public static int BASS_MIDI_StreamCreate(int channels, int flags, int freq) {
		if (!BASS.initialised)
			return 0;
		streams.add(++lastHandle);
		return lastHandle;
	}

	/**
	 * Prints the event and reports only whether the handle is a live stream; the real BASSMIDI
	 * applies the event to the stream's sound.
	 */
	public static boolean BASS_MIDI_StreamEvent(int handle, int chan, int event, int param) {
		System.out.println("BASS_MIDI_StreamEvent stream=" + handle + " chan=" + chan + " event=" + event + " param=" + param);
		return streams.contains(handle);
	}

	public static int BASS_MIDI_FontInit(String file, int flags) {
		byte[] header = new byte[12];
		int read;
		try (InputStream in = new FileInputStream(file)) {
			read = in.read(header);
		} catch (IOException e) {
			BASS.error = BASS.ERROR_FILEOPEN;
			return 0;
		}
		return fontInit(ByteBuffer.wrap(header, 0, Math.max(read, 0)));
	}

	public static int BASS_MIDI_FontInit(ByteBuffer file, int flags) {
		return fontInit(file.duplicate());
	}

	/** A SoundFont 2 file is a RIFF file of form "sfbk". */
	private static int fontInit(ByteBuffer header) {
		byte[] id = new byte[12];
		if (header.remaining() < id.length) {
			BASS.error = BASS.ERROR_FILEFORM;
			return 0;
		}
		header.get(id);
		String riff = new String(id, 0, 4, StandardCharsets.US_ASCII);
		String form = new String(id, 8, 4, StandardCharsets.US_ASCII);
		if (!riff.equals("RIFF") || !form.equals("sfbk")) {
			BASS.error = BASS.ERROR_FILEFORM;
			return 0;
		}
		fonts.add(++lastHandle);
		return lastHandle;
	}

	public static boolean BASS_MIDI_FontFree(int handle) {
		return fonts.remove(handle);
	}

	public static boolean BASS_MIDI_FontCompact(int handle) {
		return true;
	}

	/**
	 * Ignores its arguments and always succeeds, where the real call sets the stream's fonts and
	 * fails on a bad handle.
	 */
	public static boolean BASS_MIDI_StreamSetFonts(int handle, BASS_MIDI_FONT[] fonts, int count) {
		return true;
	}

	public static boolean BASS_MIDI_StreamLoadSamples(int handle) {
		return true;
	}
}
