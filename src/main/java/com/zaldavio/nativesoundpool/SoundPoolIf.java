package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.os.Build;

/**
 * Shared contract for the Java and native backends. Stream and sound ids only mean something to
 * the backend that issued them.
 */
public interface SoundPoolIf {

	/**
	 * interface to load an audio file and return its ID
	 * @param fileName the path to the audio
	 * @param priority load priority
	 * @return ID of the audio
	 */
	int load(String fileName, int priority);
	
	int load(Context context, int resId, int priority);
	
	int load(Context context, int resId, int priority, boolean isWav);

	void stop(int streamId);

	void release();

	int play(int soundId, float volumeLeft, float speed);

	/**
	 * Core interface to play an audio file
	 * 
	 * @param soundId id of the audio file
	 * @param volumeLeft left channel volume
	 * @param volumeRight right channel volume
	 * @param priority priority of the audio file, currently not supported
	 * @param loop number of repeat for the audio file, currently not supported
	 * @param rate the playback rate of the audio file
	 * @return stream ID 
	 */
	int play(int soundId, float volumeLeft, float volumeRight, int priority, int loop, float rate);
	
	/**
	 * TimeMs is the delay, in milliseconds, before the stream starts fading out.
	 */
	int play(int soundId, float volumeLeft, float volumeRight, int priority, int loop , float rate, int TimeMs);

	/**
	 * volume2 is the right channel; the native backend uses only the first value.
	 */
	void setVolume( final int streamId, final float volume, final float volume2 );

	/**
	 * Set the playback rate of the audio
	 * 
	 * @param streamId stream ID of the audio
	 * @param speed the new playback rate
	 */
	void setRate( final int streamId, final float speed );

	void stopSoundFadeOutWithID( final int stream );
	
	void stopSoundFadeOutWithID4Touch( final int stream );
	
	/**
	 * The Java backend accepts notes 0 to 108.
	 */
	int getStreamIdByNote( final int note );

	void setSteamIDByNote( final int note, final int stream );

	int getSoundIDbyResIndex( int resoureIndex );

	/**
	 * soundID comes first; resourceIndex is the lookup key.
	 */
	void setSoundIDbyResIndex( final int soundID, final int resourceIndex );
	
	void stopAllSoundImmediately();

	/**
	 * Times are in ms and volumes in 0..1. On API 16 and up, 0.24 / 0.04 = 6 steps of 50 ms, which
	 * gives the 300 ms fade time.
	 */
	static final long FadeOutTimeIncrement = 50;
	static final long FadeOutTime = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 300 : 100;
	static final float FadeOutStartVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 0.24f : 0.25f;
	static final float FadeOutVolumeIncrement = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? 0.04f : 0.1f;
}
