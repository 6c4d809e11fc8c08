/*
 * Owns the one MidiBassReceiver made in the constructor and keeps the sample rate and buffer size
 * until open() hands them to initBass. close() calls freeBass.
 */
package com.zaldavio.nativesoundpool.bass;

import android.content.Context;

public class MidiBassOutputPort {
	private int _sampleRate;
	private int _bufferSize;
	MidiBassReceiver mReceiver;

	public MidiBassOutputPort(Context context, int sampleRate, int bufferSize) {
		this._sampleRate = sampleRate;
		this._bufferSize = bufferSize;
		mReceiver = new MidiBassReceiver(context);
	}

	public void open() {
		mReceiver.initBass(_sampleRate, _bufferSize);
	}

	public boolean checkSynthOpened() {
		return mReceiver.isOpen();
	}

	public void close() {
		mReceiver.freeBass();
	}

	public MidiBassReceiver getReceiver() {
		return mReceiver;
	}
}
