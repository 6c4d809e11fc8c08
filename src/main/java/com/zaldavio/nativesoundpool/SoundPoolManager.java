/*
 * Keeps one sound pool per instrument name in a lazily created singleton, making an 8-stream
 * platform-backed pool the first time a name is requested.
 */
package com.zaldavio.nativesoundpool;

import java.util.HashMap;

public class SoundPoolManager {
	private HashMap< String, SoundPoolIf > mSoundPoolMap;
	private static SoundPoolManager instance = null;

	private SoundPoolManager() {
		mSoundPoolMap = new HashMap< String, SoundPoolIf >();
	}

	public static SoundPoolManager getInstance() {
		if ( null == instance ) {
			instance = new SoundPoolManager();
		}
		return instance;
	}

	SoundPoolIf  getSoundPoolByName(String instrumentName) {
		if ( mSoundPoolMap == null )
			return null;

		SoundPoolIf soundPool = mSoundPoolMap.get( instrumentName );
		if ( soundPool == null ) {
			soundPool = new JavaSoundPool(8);
			
			mSoundPoolMap.put( instrumentName, soundPool );
		}
		return soundPool;
	}

	void removeSoundPoolByName( final String instrumentName ) {
		if ( mSoundPoolMap != null ) {
			SoundPoolIf soundPool = mSoundPoolMap.get( instrumentName );
			if ( soundPool != null ) {
				// The pool is removed from the map before it is released, so a later lookup of the
				// same name creates a fresh pool.
				mSoundPoolMap.remove( instrumentName );
				soundPool.release();
			}
		}
	}

}
