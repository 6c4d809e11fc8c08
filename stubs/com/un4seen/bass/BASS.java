/*
 * Stand-in for the BASS audio engine (a renderer and an audio device that no registry serves).
 * It keeps the engine's state for real and makes no sound. Only the members MidiBassReceiver calls.
 */
package com.un4seen.bass;

import java.util.HashMap;

public class BASS {
	public static final int BASS_SAMPLE_FLOAT = 1;

	static final int ERROR_ALREADY = 1;
	static final int ERROR_FILEOPEN = 2;
	static final int ERROR_FILEFORM = 3;

	static boolean initialised;
	static int error;
	private static final HashMap<Integer, Integer> config = new HashMap<Integer, Integer>();

	public static class Utils {
		public static int MAKEWORD(int low, int high) {
			return (low & 0xff) | ((high & 0xff) << 8);
		}

		public static int HIWORD(int value) {
			return (value >>> 16) & 0xffff;
		}
	}

	/** Version 2.4: the high word is 0x0204. */
	public static int BASS_GetVersion() {
		return 0x02040000;
	}

	public static boolean BASS_Init(int device, int freq, int flags) {
		if (initialised) {
			error = ERROR_ALREADY;
			return false;
		}
		initialised = true;
		return true;
	}

	public static boolean BASS_Free() {
		BASSMIDI.streams.clear();
		boolean wasInitialised = initialised;
		initialised = false;
		return wasInitialised;
	}

	public static int BASS_ErrorGetCode() {
		return error;
	}

	public static boolean BASS_SetVolume(float volume) {
		return true;
	}

	public static int BASS_GetConfig(int option) {
		Integer value = config.get(option);
		return value == null ? 0 : value;
	}

	public static boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return true;
	}

	public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		return true;
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		return true;
	}
}
