/*
 * Checks how DevicePropertyCalculator picks a sample rate and buffer sizes from AudioManager
 * properties, the low-latency feature and AudioTrack's minimum buffer size. A shadow AudioManager
 * answers properties from a static map that is emptied after each test.
 */
package com.zaldavio.nativesoundpool.bass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.HashMap;

/** The device audio properties. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicePropertyCalculatorTest.AudioPropertiesShadow.class)
public class DevicePropertyCalculatorTest {

	/** Robolectric's AudioManager has no output properties: this one answers from a map. */
	@Implements(AudioManager.class)
	public static class AudioPropertiesShadow extends ShadowAudioManager {
		/**
		 * Static, since Robolectric creates the shadow and the test reaches it only through the
		 * class. A key never put gives null, as for a device that reports nothing.
		 */
		static final HashMap<String, String> properties = new HashMap<String, String>();

		@Implementation
		protected String getProperty(String key) {
			return properties.get(key);
		}
	}

	private final Application context = RuntimeEnvironment.getApplication();

	@After
	public void clear() {
		AudioPropertiesShadow.properties.clear();
	}

	@Test
	public void deviceSampleRateOnlyWithLowLatency() {
		AudioPropertiesShadow.properties.put(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE, "48000");
		// The device rate of 48000 is ignored until the low-latency feature is declared, so 44100
		// comes back first.
		assertEquals(44100, DevicePropertyCalculator.getRecommendedSampleRate(context));
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true);
		assertTrue(DevicePropertyCalculator.detectLowLatency(context));
		assertEquals(48000, DevicePropertyCalculator.getRecommendedSampleRate(context));
		assertTrue(DevicePropertyCalculator.supportUseOpenSL());
		assertTrue(DevicePropertyCalculator.isAboveAndroid7Device());
	}

	@Test
	public void bufferSizeFromTheDeviceElseTheMinimumBroughtInto96To256() {
		AudioPropertiesShadow.properties.put(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER, "2048");
		// A reported 2048 frames is used as is, and the maximum is four times that.
		assertEquals(2048, DevicePropertyCalculator.getRecommendedBufferSize(context));
		assertEquals(8192, DevicePropertyCalculator.getMaximumBufferSize(context));

		AudioPropertiesShadow.properties.clear();
		ShadowAudioTrack.setMinBufferSize(3528);
		// With no property the minimum buffer decides: 3528 gives 220 with a maximum of 1760,
		// eight times that, and 40 gives 160.
		assertEquals(220, DevicePropertyCalculator.getRecommendedBufferSize(context));
		assertEquals(1760, DevicePropertyCalculator.getMaximumBufferSize(context));
		ShadowAudioTrack.setMinBufferSize(40);
		assertEquals(160, DevicePropertyCalculator.getRecommendedBufferSize(context));
	}
}
