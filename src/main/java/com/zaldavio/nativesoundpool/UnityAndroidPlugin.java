/*
 * Static entry points called by instrument name; each one fetches that name's pool from the
 * manager, which creates the pool on first use. Loading stores the new sound ID under a resource
 * index, playing looks that ID up and records the stream under a note, and the stop calls find the
 * stream by note. Loads must therefore come before plays, and plays before stops, for the lookups
 * to find anything.
 */
package com.zaldavio.nativesoundpool;

import android.util.Log;

public class UnityAndroidPlugin {
	public static String TAG = "UnityAndroidPlugin";

	static void startupAndroidEngine() {
		Log.e( TAG, "start android engine!---------------------" );
	}

	static boolean createSoundPool( String instrumentName ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( instrumentName );
		return ( soundPool != null );
	}

	static int playSoundWithID( String soundPoolName, int note, int resourceIndex, float volume, float pitch ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );

		// An index that was never loaded gives sound ID 0.
		int soundID = soundPool.getSoundIDbyResIndex( resourceIndex );

		int stream = soundPool.play( soundID, volume, volume, 0, 0, pitch );
		// Overwrites any earlier stream for this note, so a later stop by note reaches only the
		// newest stream.
		soundPool.setSteamIDByNote( note, stream );

		soundPool.setRate( stream, pitch );

		return stream;
	}
	
	static int playSoundWithIDWithFixedTime( String soundPoolName, int note, int resourceIndex, float volume, float pitch, int TimeMs ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance().getSoundPoolByName( soundPoolName );

		int soundID = soundPool.getSoundIDbyResIndex( resourceIndex );

		// This play schedules its own fade-out after TimeMs; the stream is still recorded by note
		// so that it can be stopped earlier.
		int stream = soundPool.play( soundID, volume, volume, 0, 0, pitch, TimeMs );
		soundPool.setRate( stream, pitch );
		
		soundPool.setSteamIDByNote( note, stream );
		return stream;
	}

	static void stopSoundFadeOutWithID( String soundPoolName, int note ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );

		int stream = soundPool.getStreamIdByNote( note );

		soundPool.stopSoundFadeOutWithID( stream );
	}

	static void stopSoundFadeOutWithID4Touch( String soundPoolName, int note ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );
		int stream = soundPool.getStreamIdByNote( note );
		soundPool.stopSoundFadeOutWithID4Touch( stream );
	}
	
	static int loadSoundWithFileName( String soundPoolName, String fileName, int resourceIndex ) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );

		int soundID = soundPool.load( fileName, 0 );

		soundPool.setSoundIDbyResIndex( soundID, resourceIndex );

		return soundID;
	}

	static void recycleResource( String soundPoolName ) {
		// This lookup creates the pool if it did not exist, so the removal that follows always
		// finds one and releases it.
		SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );
		SoundPoolManager.getInstance().removeSoundPoolByName( soundPoolName );
	}
	
	static void stopAllSoundImmediately(String soundPoolName) {
		SoundPoolIf soundPool = SoundPoolManager.getInstance() .getSoundPoolByName( soundPoolName );
		soundPool.stopAllSoundImmediately();
	}

}
