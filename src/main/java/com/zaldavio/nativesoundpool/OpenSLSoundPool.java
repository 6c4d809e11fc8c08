/*
 * Plays sounds through a native engine reached over JNI, holding the native pool handle as a long
 * that is 0 if opening failed or after release. The constructor opens the pool and throws when the
 * native side returns 0. The play, stop, rate, volume and load calls check the handle and forward
 * it to the matching native method. Loads open a file descriptor, from an Android raw resource or
 * from a file path, and pass the descriptor, offset and length to the native loader. A pair of
 * volatile flags lets release wait until a running resource load has finished before it closes the
 * handle.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class OpenSLSoundPool implements SoundPoolIf {
	public static final int OUTPUT_AUDIO_MP3 = 1;
	public static final int OUTPUT_AUDIO_WAV = 2;
	private static String TAG = "OpenSLSoundPool";
	/**
	 * True while the three-argument resource load runs; release spins until it is false again.
	 */
	volatile boolean isLoading = false;
	/**
	 * Set as soon as release starts, so a resource load begun afterwards returns -1 without
	 * touching the native pool.
	 */
	volatile boolean isDestroy = false;

	static {
		// Both native libraries are loaded when the class is initialized, before any native method
		// can be called.
		System.loadLibrary( "samplerate" );
		System.loadLibrary( "jni_queen" );
	}

	// JNI Methods
	private static native long nativeOpen( final int channelCount, final int sampleRate, final int bufferSize );

	private static native int nativePlay( final long soundPool, final int soundID, final float volume, final float speed );

	private static native void nativeStop( final long soundPool, final int streamID );

	private static native void nativeSetRate( final long soundPool, final int streamID, final float rate );

	private static native void nativeSetVolume( final long soundPool, final int streamID, final float volume );

	private static native int nativeCloseOpenSLStream();

	private static native int nativeLoad( final long soundPool, final FileDescriptor fd,
			final int offset, final int length, final boolean isWav );

	private static native void nativeClose( final long soundPool );

	/**
	 * Static, so it works without an instance and does not use mNativeSoundPool.
	 */
	public static void closeOpenSLStream() {
		nativeCloseOpenSLStream();
	}

	/** The native SoundPool instance. */
	private long mNativeSoundPool;

	public OpenSLSoundPool( final int channelCount, final int sampleRate, final int bufferSize )
			throws IOException {
		// A returned handle of 0 means the native open failed; the exception message reports the
		// sample rate and buffer size.
		mNativeSoundPool = nativeOpen( channelCount, sampleRate, bufferSize );

		if ( mNativeSoundPool == 0 )
			throw new IOException( "Unsupported audio parameters: " + sampleRate + ", "
					+ bufferSize );
	}

	@Override
	public void release() {
		isDestroy = true;
		// wait for a running load to finish before closing the native pool
		while(isLoading)
			Thread.yield();
		
		// Clearing the handle makes every later call that checks it throw IllegalStateException,
		// and a second release does nothing.
		if ( mNativeSoundPool != 0 ) {
			nativeClose( mNativeSoundPool );
			mNativeSoundPool = 0;
		}
	}

	@Override
	public void stopSoundFadeOutWithID( final int stream ) {
		Log.e( TAG, "ERROR!!!!!!!!!!!!ERROR!!!!!!" );
		Log.e( TAG, "Jordan: Fade Out Not Implemented!!!!!" );
	}
	
	@Override
	public void stopSoundFadeOutWithID4Touch( final int stream ) {
		Log.e( TAG, "ERROR!!!!!!!!!!!!ERROR!!!!!!" );
		Log.e( TAG, "Jordan: Fade Out Not Implemented!!!!!" );
	}

	public void stop( final int streamId ) {
		// A 0 handle means the pool was never opened or has been released.
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream closed." );

		nativeStop( mNativeSoundPool, streamId );
	}

	@Override
	public void setRate( final int streamId, final float rate ) {
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream Set Rate." );
		nativeSetRate( mNativeSoundPool, streamId, rate );
	}

	@Override
	public void setVolume( final int streamId, final float volume, final float volume2 ) {
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream Set Rate." );
		// Only the first volume is passed, since the native setter takes a single value.
		nativeSetVolume( mNativeSoundPool, streamId, volume );
	}

	@Override
	public int play( final int soundId, final float volumeLeft, final float speed ) {
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream Set Rate." );

		// volumeLeft is the only volume that reaches the native side.
		return nativePlay( mNativeSoundPool, soundId, volumeLeft, speed );
	}

	@Override
	public int play( final int soundId, final float volumeLeft, final float volumeRight, final int priority, final int loop,
			final float rate ) {
		// volumeRight, priority and loop are dropped; only the left volume and the rate reach the
		// native play.
		return play( soundId, volumeLeft, rate );
	}
	
	@Override
	public int play(int soundId, float volumeLeft, float volumeRight, int priority, int loop , float rate, final int TimeMs) {
		return 0;
	}

	public int load( Context context, int resId, int priority ) {
		// The flag is held around the load so that release waits for it to finish. It is set before
		// isDestroy is checked, so a release that starts meanwhile either waits or is seen here.
		isLoading = true;
		try {
			if (isDestroy) 
				return -1;
			
			return load( context, resId, priority, false );
		} finally {
			isLoading = false;
		}
	}
	
	public int load( Context context, int resId, int priority, boolean isWav ) {
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream Set Rate." );

		int result = -1;
		// openRawResourceFd works only for resources stored uncompressed in the APK; the
		// descriptor's offset and length locate the sound's bytes inside the package file.
		final AssetFileDescriptor afd = context.getResources().openRawResourceFd( resId );
		if ( afd != null ) {
			final FileDescriptor fd = afd.getFileDescriptor();
			// The casts to int assume that the offset and length fit in 32 bits.
			final int offset = (int) afd.getStartOffset();
			final int length = (int) afd.getLength();

			// The native loader gets the shared descriptor, the byte range to read, and whether
			// the data is WAV.
			result = nativeLoad( mNativeSoundPool, fd, offset, length, isWav );
		}
		try {
			// Closed once nativeLoad has returned; a close failure is only printed, and the load
			// result is still returned.
			afd.close();
		} catch ( IOException e ) {
			e.printStackTrace();
		}
		// Stays -1 unless the native loader ran.
		return result;
	}

	public int load( String path, int priority ) {
		if ( mNativeSoundPool == 0 )
			throw new IllegalStateException( "Stream Set Rate." );

		int result = 0;
		try {
			// Only a lower-case or upper-case .wav suffix counts as WAV; for example, "a.Wav" is
			// loaded with isWav false.
			boolean isWav = path.endsWith( ".wav" ) || path.endsWith( ".WAV" );
			File file = new File( path );
			FileInputStream descriptor = new FileInputStream( file );
			if ( descriptor != null ) {
				final FileDescriptor fd = descriptor.getFD();
				// A plain file starts at offset 0, and its whole length is passed.
				final int offset = 0;
				final int length = (int) file.length();

				result = nativeLoad( mNativeSoundPool, fd, offset, length, isWav );
			}
			descriptor.close();
		} catch ( Exception e ) {
			// Any failure while opening, reading or loading the file gives -1.
			result = -1;
		}
		return result;
	}

	@Override
	public int getStreamIdByNote( int note ) {
		return 0;
	}

	@Override
	public void setSteamIDByNote( int note, int stream ) {
	}

	@Override
	public int getSoundIDbyResIndex( int resoureIndex ) {
		return 0;
	}

	@Override
	public void setSoundIDbyResIndex( int soundID, int resourceIndex ) {
	}

	@Override
	public void stopAllSoundImmediately() {
	}
	
}
