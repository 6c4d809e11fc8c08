/*
 * Plays sounds through the platform SoundPool and keeps two lookup tables for callers. The first
 * is a fixed 109-slot array from note number to the last stream ID recorded for that note, and the
 * second is a sparse map from resource index to loaded sound ID. Loads and plays go straight to
 * the pool. Fade-outs run as tasks on a shared scheduled thread pool; each task lowers the
 * stream's volume every 40 ms and then stops the stream. release must be the last call, because it
 * clears the pool reference and shuts the scheduler down.
 */
package com.zaldavio.nativesoundpool;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JavaSoundPool implements SoundPoolIf {
	/**
	 * Each fade task sleeps inside its own thread, so at most 10 fades progress at once and any
	 * further tasks wait in the queue.
	 */
	private final ScheduledExecutorService mScheduler = Executors.newScheduledThreadPool( 10 );
	SoundPool pool;
	private int[] mStreamIDMap;
	private SparseIntArray mSoundIDMap;

	public JavaSoundPool( int maxStreams ) {
		// Before API 21 the legacy constructor sets the stream type directly; from API 21 on, the
		// builder carries game/sonification audio attributes instead.
		if ( Build.VERSION.SDK_INT < 21 ) {
			@SuppressWarnings ("deprecation")
			SoundPool temp = new SoundPool( maxStreams, AudioManager.STREAM_MUSIC, 0 );
			pool = temp;
		} else {
			SoundPool.Builder builder = new SoundPool.Builder();
			AudioAttributes.Builder ab = new AudioAttributes.Builder();
			AudioAttributes attributes = ab.setUsage( AudioAttributes.USAGE_GAME ).setContentType( AudioAttributes.CONTENT_TYPE_SONIFICATION ).build();
			builder.setAudioAttributes( attributes );
			builder.setMaxStreams( maxStreams );
			pool = builder.build();
		}

		// one stream slot per note
		mStreamIDMap = new int[109];
		mSoundIDMap = new SparseIntArray();
	}

	@Override
	public int play( int soundId, float volumeLeft, float speed ) {
		// The left volume is used for both channels, and priority and loop are fixed at 0.
		int streamId = pool.play( soundId, volumeLeft, volumeLeft, 0, 0, speed );
		pool.setRate( streamId, speed );
		return streamId;
	}

	@Override
	public int play( int soundId, float volumeLeft, float volumeRight, int priority, int loop, float rate ) {
		// The priority and loop arguments are not passed on; 0 is used for both.
		int streamId = pool.play( soundId, volumeLeft, volumeRight, 0, 0, rate );
		pool.setRate( streamId, rate );
		return streamId;
	}
	
	@Override
	public int play(int soundId, float volumeLeft, float volumeRight, int priority, int loop , float rate, final int TimeMs) {
		final float initVolume = volumeLeft;
		final int streamId = pool.play( soundId, volumeLeft, volumeRight, priority, loop, rate );
		pool.setRate( streamId, rate );
		
		// after TimeMs, fade the stream out and stop it
		mScheduler.schedule( new Runnable() {
			public void run() {
				// The fade starts from the given left volume rather than a fixed level. For
				// example, from 1.0 it drops by 0.1 per 40 ms step down to 0.5, then by 0.06 while
				// above 0.25, then by 0.05 until it is no longer positive.
				float volume = initVolume;

				try {
					while ( volume > 0 ) {
						if (volume > 0.5f )
							volume -= 0.1f;
						else if (volume > 0.25f )
							volume -= 0.06f;
						else 
							volume -= 0.05f;
						setVolume( streamId, volume, volume );
						Thread.sleep( 40 );
					}
				} catch ( Exception e ) {
					stop( streamId );
				}

				stop( streamId );
			}
		}, TimeMs, TimeUnit.MILLISECONDS );
				
		return streamId;
	}

	@Override
	public int load( Context context, int resId, int priority ) {
		return pool.load( context, resId, priority );
	}
	
	@Override
	public int load( Context context, int resId, int priority, boolean isWav ) {
		return pool.load( context, resId, priority );
	}
	
	@Override
	public void setRate( int streamId, float rate ) {
		pool.setRate( streamId, rate );
	}

	@Override
	public void stopSoundFadeOutWithID( final int stream ) {
		// Runs the fade on a scheduler thread at once, so the caller does not block for the
		// roughly 0.4 s the fade takes.
		mScheduler.schedule( new Runnable() {
			public void run() {
				fadeOutStopStream( stream );
			}
		}, 0, TimeUnit.MILLISECONDS );
	}
	
	@Override
	public void stopSoundFadeOutWithID4Touch( final int stream ) {
		// Same fade as stopSoundFadeOutWithID, but it only begins 500 ms after the call.
		mScheduler.schedule( new Runnable() {
			public void run() {
				fadeOutStopStream( stream );
			}
		}, 500, TimeUnit.MILLISECONDS );
	}

	/**
	 * Fades from a fixed 0.6, not from the stream's current volume: 0.6 to 0.5, then 0.44, 0.38,
	 * 0.32, 0.26 and 0.20, then 0.15, 0.10 and 0.05, about ten 40 ms steps, before the stream is
	 * stopped. The calling thread is blocked for the whole fade.
	 */
	protected void fadeOutStopStream( final int stream ) {
		float volume = 0.6f;

		while ( true ) {
			if ( volume > 0 ) {
				if (volume > 0.5f )
					volume -= 0.1f;
				else if (volume > 0.25f )
					volume -= 0.06f;
				else 
					volume -= 0.05f;
				try {
					setVolume( stream, volume, volume );
					Thread.sleep( 40 );
				} catch ( Exception e ) {
					// If setting the volume or sleeping throws, the stream is stopped at once and
					// the loop ends.
					stop( stream );
					break;
				}
			} else
				break;
		}

		stop( stream );
	}

	@Override
	public void stop( int streamId ) {
		pool.stop( streamId );
	}
	
	@Override
	public void release() {
		// No other method may be called after release, since the pool reference is cleared here.
		if ( pool != null ) {
			pool.release();
			pool = null;
		}
		if ( mScheduler != null ) 
			mScheduler.shutdown();
		
		mSoundIDMap.clear();
	}

	@Override
	public void setVolume( int streamId, float volume, float volume2 ) {
		pool.setVolume( streamId, volume, volume2 );
	}

	@Override
	public int load( String path, int priority ) {
		return pool.load( path, priority );
	}

	@Override
	public int getStreamIdByNote( int note ) {
		// note must be 0 to 108 or the array access throws; a note never set gives 0.
		return mStreamIDMap[note];
	}

	@Override
	public void setSteamIDByNote( int note, int stream ) {
		mStreamIDMap[note] = stream;
	}

	@Override
	public int getSoundIDbyResIndex( int resoureIndex ) {
		// An index never stored returns 0, SparseIntArray's default for a missing key.
		return mSoundIDMap.get( resoureIndex );
	}

	@Override
	public void setSoundIDbyResIndex( int soundID, int resourceIndex ) {
		// The arguments arrive as (soundID, resourceIndex), but the map key is resourceIndex and
		// the value is soundID.
		mSoundIDMap.put( resourceIndex, soundID );
	}

	@Override
	public void stopAllSoundImmediately() {
		// Stops the stream recorded in every note slot, including unset slots that still hold 0;
		// the slots themselves are not cleared.
		int count = mStreamIDMap.length;
		for ( int i = 0 ; i < count ; i++ ) 
			stop( mStreamIDMap[i] );		
	}
}
