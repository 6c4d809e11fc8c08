/*
 * Drives a two-channel BASSMIDI stream. initBass creates and starts the stream; note, pitch,
 * controller and reset calls become stream events on that handle. A program change loads a
 * SoundFont per bank and program, assigns it to the channel and releases the font that channel
 * held. Fonts for bank 0 come from assets, and other banks come from the external Soundbank
 * folder. freeBass ends everything and zeroes the handle, which is what isOpen reports.
 */
package com.zaldavio.nativesoundpool.bass;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.SparseArray;

import com.zaldavio.nativesoundpool.Utils;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASSMIDI;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MidiBassReceiver {
	private static final String TAG = "libbass";

	private static final String SOUNDBANK_RESOUCE_PREFIX = "soundbank/instrument";
	/**
	 * Sizes the patch map, the font array, the stream and the all-notes-off loop, so valid channel
	 * indices are 0 and 1.
	 */
	private static final int MIDICHANNELS = 2;
	private Context _context;
	private int _stream;
	/**
	 * Holds the last bank and program that loaded successfully on each channel. loadPatch uses it
	 * to skip reloading the same patch.
	 */
	private SparseArray<MidiPatch> mChannelPatchMap;
	/**
	 * One font slot per channel, passed whole to BASS_MIDI_StreamSetFonts.
	 */
	BASSMIDI.BASS_MIDI_FONT[] mSf2Array;

	private class MidiPatch {
		private int _bank;
		private int _program;

		private MidiPatch() {
			// -1 marks a channel that has never had a patch. loadPatch lets such channels share
			// the font loaded for another channel.
			_bank = -1;
			_program = -1;
		}
	}

	MidiBassReceiver(Context context) {
		_context = context;
		_stream = 0;

		mChannelPatchMap = new SparseArray<MidiPatch>(MIDICHANNELS);
		for (int i = 0; i < MIDICHANNELS; i++) {
			mChannelPatchMap.put(i, new MidiPatch());
		}
		// bass
		mSf2Array = new BASSMIDI.BASS_MIDI_FONT[MIDICHANNELS];
		for (int i = 0; i < MIDICHANNELS; i++){
			BASSMIDI.BASS_MIDI_FONT font = new BASSMIDI.BASS_MIDI_FONT();
			font.bank = -1;
			font.preset = -1;
			font.font = -1;
			mSf2Array[i] = font;
		}
	}

	public void sendNoteOn(int channel, int note, int velocity) {
		BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(note, velocity));
	}

	public void sendNoteOff(int channel, int note, int velocity) {
		// The velocity argument is ignored and the note event always carries velocity 0, which
		// releases the note.
		BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_NOTE, BASS.Utils.MAKEWORD(note, 0));
	}

	public void sendPitchBend(int channel, int amount) {
		BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_PITCH, amount);
	}

	public void sendControlChange(int channel, int number, int value) {
		// Only controllers 7, 64, 72, 75, 91 and 93 are forwarded. Any other number is only
		// logged.
		switch (number) {
		case 7:
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_VOLUME, value);
			break;

		case 64:
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_SUSTAIN, value);
			break;

		case 72:
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_RELEASE, value);
			break;

		case 75:
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, 29, value);
			break;

		case 91:
			Log.e(TAG, "cc: reverb: " + value);
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_REVERB, value);
			break;

		case 93:
			Log.e(TAG, "cc: chorus: " + value);
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_CHORUS, value);
			break;

		default:
			Log.e(TAG, "NOTICE: not handling cc:" + number);
			break;
		}
	}

	/**
	 * The patch record and the bank and program events are updated only when loadPatch succeeds. A
	 * channel outside 0–1 has no map entry, so the null it returns throws inside the try and is
	 * only printed.
	 */
	public void sendProgramChange(int channel, int bank, int program) {
		try {
			if (loadPatch(channel, bank, program)) {
				MidiPatch patch = mChannelPatchMap.get(channel);
				patch._program = program;
				patch._bank = bank;
				BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_BANK, patch._bank);
				BASSMIDI.BASS_MIDI_StreamEvent(_stream, channel, BASSMIDI.MIDI_EVENT_PROGRAM, patch._program);
				BASSMIDI.BASS_MIDI_FontCompact(0);
			}
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendProgramChange(int channel, int program) {
		MidiPatch patch = mChannelPatchMap.get(channel);
		// The bank comes from the channel's record, which is -1 until a three-argument change
		// succeeds. For example, program 5 then looks for "instrument--1-5.sf2" in the Soundbank
		// folder.
		sendProgramChange(channel, patch._bank, program);
	}

	public void sendSystemReset() {
		BASSMIDI.BASS_MIDI_StreamEvent(_stream, 0, BASSMIDI.MIDI_EVENT_SYSTEM, BASSMIDI.MIDI_SYSTEM_DEFAULT);
	}

	public void sendAllNotesOff() {
		// Sends event 18 to every stream channel, whereas sendSystemReset sends to channel 0 only.
		for (int i = 0; i < MIDICHANNELS; i++) {
			BASSMIDI.BASS_MIDI_StreamEvent(_stream, i, 18, 0);
		}
	}

	public void initBass(int sampleRate, int bufferSize) {
        // 516 is BASS version 2.4
        if(BASS.Utils.HIWORD(BASS.BASS_GetVersion()) != 516)
        {
            Log.e(TAG, "An incorrect version of BASS was loaded");
            return;
        }
        // A BASS_Init failure is logged but stream setup still goes ahead.
        int device = -1; //BASS_DEVICE_DEFAULT
        int flags = 0;
		if(!BASS.BASS_Init(device, sampleRate, flags))
		{
			Log.e(TAG, "Bass Can't initialize output device: " + BASS.BASS_ErrorGetCode());
		}
		if (!BASS.BASS_SetVolume(1f)){
			Log.e(TAG, "Bass set volume error:  " + BASS.BASS_ErrorGetCode());

		}

		int floatSupport = BASS.BASS_GetConfig(54);
		// A float stream is tried first. If that fails, or float is not reported, the stream is
		// created with the fixed flag value instead.
		if (floatSupport != 0) {
			Log.e(TAG, "Bass create float stream");
			_stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, BASS.BASS_SAMPLE_FLOAT, 0);
			if (_stream == 0){
				Log.e(TAG, "Bass create float stream failed");
				_stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, 8388608, 0);
			}
		}
		else {
			Log.e(TAG, "Bass create normal stream");
			_stream = BASSMIDI.BASS_MIDI_StreamCreate(MIDICHANNELS, 8388608, 0);
		}

		BASS.BASS_ChannelSetAttribute(_stream, 13, 0.0F);
		BASS.BASS_ChannelSetAttribute(_stream, 73729, 95.0F);

        BASS.BASS_SetConfig(66561, 500);

		BASS.BASS_ChannelSetAttribute(_stream, 73731, 500.0F);
		BASS.BASS_ChannelSetAttribute(_stream, 73734, 2.0F);
		BASSMIDI.BASS_MIDI_StreamEvent(_stream, 0, 61, 4);
		// The stream starts playing here, so later events sound at once.
		BASS.BASS_ChannelPlay(_stream, false);

        Log.e(TAG, "Bass init Complete, stream is: " + _stream);
	}
	
	public void freeBass() {
		Log.e(TAG, "freeBass");
		BASS.BASS_Free();
		// Zeroing the handle makes isOpen false and turns later events into calls on handle 0.
		_stream = 0;
	}
	
	public boolean isOpen() {
		return _stream != 0;
	}

	private boolean loadPatch(int channel, int bank, int preset){
		int font = 0;
		MidiPatch patch = mChannelPatchMap.get(channel);
		// Asking again for the patch a channel already holds returns true without loading
		// anything.
		if (patch._bank == bank && patch._program == preset) {
			return true;
		}

		String fontPath = getSoundfontPathByPatch(bank, preset);
		String fileName = getSoundfontNameByPatch(bank, preset);
		if (fontPath == null) {
			return false;
		}
		else {
			Log.e(TAG, "sound font path is: " + fontPath);
		}
		// For bank 0, with write permission and a storage folder, the asset is copied once into
		// the Soundbank folder and loaded from that file on later calls.
		if(bank == 0){
			if (ContextCompat.checkSelfPermission(_context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED
					&& Utils.getPatchPluginFolder() != null) {
				String fontFullPath = Utils.getPatchPluginFolder() + fileName;
				File fontFile = new File(fontFullPath);
				if (fontFile.exists()) {
					font = BASSMIDI.BASS_MIDI_FontInit(fontFullPath, 0);
				} else {
					boolean ret = Utils.copyFile(fontPath, fontFullPath, _context);
					if (ret) {
						font = BASSMIDI.BASS_MIDI_FontInit(fontFullPath, 0);
					}
				}
			}

			// If the file route gave no font, the whole asset is read into memory and loaded from
			// a buffer instead.
			if (font == 0) {
				try (InputStream in = _context.getAssets().open(fontPath)) {
					//得到数据的大小
					byte[] font_buffer = new byte[in.available()];
					//读取数据
					new DataInputStream(in).readFully(font_buffer);
					//在内存中加载文件
					ByteBuffer buffer = ByteBuffer.wrap(font_buffer);
					font = BASSMIDI.BASS_MIDI_FontInit(buffer, 0);
				}
				catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		else{
			// For other banks, fontPath already points into the Soundbank folder.
			font = BASSMIDI.BASS_MIDI_FontInit(fontPath, 0);
		}

		if (font == 0) {
			Log.e(TAG, "Bass Load Patch Failed: " + BASS.BASS_ErrorGetCode());
			return false;
		}
		int oldFont = mSf2Array[channel].font;
		mSf2Array[channel].font = font;
		mSf2Array[channel].preset = preset;
		mSf2Array[channel].bank = bank;

		// Channels that have never taken a patch get the same font, so they do not stay silent.
		for (int i = 0; i < MIDICHANNELS; i++) {
			if (i != channel) {
				MidiPatch p = mChannelPatchMap.get(i);
				if (p._program == -1){
					mSf2Array[i].font = font;
					mSf2Array[i].preset = preset;
					mSf2Array[i].bank = bank;
				}
			}
		}
		// The array is set both as the default fonts (handle 0) and on the stream, and then the
		// samples are loaded.
		BASSMIDI.BASS_MIDI_StreamSetFonts(0, mSf2Array, MIDICHANNELS);
		BASSMIDI.BASS_MIDI_StreamSetFonts(_stream, mSf2Array, MIDICHANNELS);
		BASSMIDI.BASS_MIDI_StreamLoadSamples(_stream);
		// The font this channel held is freed once no channel uses it any more.
		boolean oldFontInUse = false;
		// The old font is freed only if no slot still refers to it.
		for (BASSMIDI.BASS_MIDI_FONT f : mSf2Array)
			oldFontInUse |= f.font == oldFont;
		if (!oldFontInUse)
			BASSMIDI.BASS_MIDI_FontFree(oldFont);

		return true;
	}

	private static String getSoundfontNameByPatch(int bank, int program) {
		// For example, bank 2 and program 7 give "instrument-2-7.sf2".
		return "instrument-" + bank + "-" + program + ".sf2";
	}

	private static String getSoundfontPathByPatch(int bank, int program) {
		// Bank 0 maps to an asset path such as "soundbank/instrument-0-3.sf2". Other banks map
		// into the Soundbank folder, or to null when there is no writable storage.
		if (bank == 0) {
			return SOUNDBANK_RESOUCE_PREFIX + "-" + bank + "-" + program + ".sf2";
		}
		else {
			String soundfontName = getSoundfontNameByPatch(bank, program);
			String soundfontPathPlugin = Utils.getPatchPluginFolder();
			if (soundfontPathPlugin != null) {
				return soundfontPathPlugin + soundfontName;
			}
			return null;
		}
	}
}
