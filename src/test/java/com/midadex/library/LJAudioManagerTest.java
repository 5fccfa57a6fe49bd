/*
 * Robolectric tests for LJAudioManager that build fake audio devices by writing their port fields
 * through reflection, hand them to the shadow AudioManager, and then check the manager's filtered
 * input and output lists and its volume setting. Each test first arranges the device list or the
 * volume state through the shared audioManager, then constructs the manager, then reads results
 * back from the same service.
 */
package com.midadex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class LJAudioManagerTest {
	/**
	 * The test sets starting volumes and reads final ones through this service, so the assertions
	 * see what the manager under test changed.
	 */
	private final AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

	/** role 1 is a source (input), 2 a sink (output); these live on the device's port. */
	private static AudioDeviceInfo device(int type, int role, String name, int id, int... channelMasks) {
		AudioDeviceInfo adi = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
		Object port = ReflectionHelpers.getField(adi, "mPort");
		// The builder only takes the public type. A source port instead holds the input-side
		// internal type, so the public type is mapped through AudioDeviceInfo's own converter
		// before being written.
		if (role == 1) {
			ReflectionHelpers.setField(port, "mType", (int) ReflectionHelpers.callStaticMethod(AudioDeviceInfo.class,
					"convertDeviceTypeToInternalInputDevice", ClassParameter.from(int.class, type)));
		}
		ReflectionHelpers.setField(port, "mRole", role);
		ReflectionHelpers.setField(port, "mName", name);
		ReflectionHelpers.setField(port, "mChannelMasks", channelMasks);
		// An empty index-mask array leaves mChannelMasks as the only channel information on the
		// port.
		ReflectionHelpers.setField(port, "mChannelIndexMasks", new int[0]);
		// The device id lives on the port's handle, not on the port itself.
		ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
		return adi;
	}

	/** getDevices(GET_DEVICES_ALL) answers them all; the role on each port makes it an input or an output. */
	private LJAudioManager withDevices(AudioDeviceInfo... devices) {
		shadowOf(audioManager).setOutputDevices(Arrays.asList(devices));
		return new LJAudioManager(RuntimeEnvironment.getApplication());
	}

	private LJAudioManager withSpeaker() {
		return withDevices(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Pixel", 11, AudioFormat.CHANNEL_OUT_STEREO));
	}

	private int volume(int stream) {
		return audioManager.getStreamVolume(stream);
	}

	@Test
	public void listsAllowedOutputs() {
		AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_USB_HEADSET, 2, "Buds", 12, AudioFormat.CHANNEL_OUT_STEREO);
		LJAudioManager lj = withDevices(
				device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Pixel", 11, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.CHANNEL_OUT_STEREO),
				device(AudioDeviceInfo.TYPE_TELEPHONY, 2, "Modem", 13, AudioFormat.CHANNEL_OUT_MONO),
				device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Mic", 14, AudioFormat.CHANNEL_IN_MONO),
				headset);

		// The telephony output and the mic source are dropped, so only the speaker and the headset
		// remain, in the order they were given.
		assertEquals(2, lj.getDeviceOutputCount());
		// Each name is the port name followed by a description of the device type.
		assertEquals("Pixel built-in speaker", lj.getDeviceOutputName(0));
		assertEquals("Buds USB headset", lj.getDeviceOutputName(1));
		// The speaker offers a mono and a stereo mask, and the count reported is 2.
		assertEquals(2, lj.getDeviceOutputChannelCount(0));
		assertSame(headset, lj.getDeviceInfo(1, false));
		assertEquals(12, lj.getDeviceId(1, false));
		// an index past the list
		assertEquals("", lj.getDeviceOutputName(2));
		assertEquals(1, lj.getDeviceOutputChannelCount(2));
		assertNull(lj.getDeviceInfo(2, false));
		assertEquals(0, lj.getDeviceId(2, false));
	}

	@Test
	public void listsOnlySourcesOfAllowedInputTypes() {
		AudioDeviceInfo usb = device(AudioDeviceInfo.TYPE_USB_DEVICE, 1, "Interface", 22);
		LJAudioManager lj = withDevices(
				device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Pixel", 21, AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO),
				device(AudioDeviceInfo.TYPE_FM_TUNER, 1, "Tuner", 23, AudioFormat.CHANNEL_IN_MONO),
				device(AudioDeviceInfo.TYPE_USB_HEADSET, 2, "Buds", 24, AudioFormat.CHANNEL_OUT_STEREO),
				usb);

		// The FM tuner is a source of a type that is not listed, and the headset is a sink, so
		// neither is counted.
		assertEquals(2, lj.getDeviceInputCount());
		assertEquals("Pixel built-in mic", lj.getDeviceInputName(0));
		assertEquals("Interface USB device", lj.getDeviceInputName(1));
		assertEquals(2, lj.getDeviceInputChannelCount(0));
		// no channel masks still counts as one channel
		assertEquals(1, lj.getDeviceInputChannelCount(1));
		assertSame(usb, lj.getDeviceInfo(1, true));
		assertEquals(22, lj.getDeviceId(1, true));
		assertEquals("", lj.getDeviceInputName(2));
		assertEquals(1, lj.getDeviceInputChannelCount(2));
	}

	@Test
	public void setsMusicVolumeToTheIndexNearestTheGain() {
		LJAudioManager lj = withSpeaker();
		// With the music scale at 0..15, a gain of -40 dB gives index 9.
		assertTrue(lj.setStreamVolume(0, false, -40));
		assertEquals(9, volume(AudioManager.STREAM_MUSIC));
		// the top index is 0 dB, and the muted lowest index is never nearest
		assertTrue(lj.setStreamVolume(0, false, 0));
		assertEquals(15, volume(AudioManager.STREAM_MUSIC));
		lj.setStreamVolume(0, false, -40);
		// A gain above 0 dB still lands on the top index, 15.
		assertTrue(lj.setStreamVolume(0, false, 5));
		assertEquals(15, volume(AudioManager.STREAM_MUSIC));
		// no output 1: nothing is changed
		assertFalse(lj.setStreamVolume(1, false, -40));
		assertEquals(15, volume(AudioManager.STREAM_MUSIC));
	}

	@Test
	@Config(shadows = FixedVolume.class)
	public void leavesAFixedVolumeAlone() {
		// The preset value shows that the call below leaves it untouched.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		assertFalse(withSpeaker().setStreamVolume(0, false, -40));
		assertEquals(4, volume(AudioManager.STREAM_MUSIC));
	}

	@Test
	@Config(shadows = DoNotDisturb.class)
	public void answersFalseWhenTheVolumeIsRefused() {
		// The SecurityException from the shadow does not escape; it is reported as false.
		assertFalse(withSpeaker().setStreamVolume(0, false, -40));
	}

	@Test
	public void stepsTheVoiceCallIndexByTheSignOfTheGain() {
		LJAudioManager lj = withSpeaker();
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		// For the voice call stream the index moves by one step in the direction of the gain's
		// sign. Its size does not matter, so -6 takes 3 to 2, 0 leaves 2, and +6 takes it back to
		// 3.
		assertTrue(lj.setStreamVolume(0, true, -6));
		assertEquals(2, volume(AudioManager.STREAM_VOICE_CALL));
		lj.setStreamVolume(0, true, 0);
		assertEquals(2, volume(AudioManager.STREAM_VOICE_CALL));
		lj.setStreamVolume(0, true, 6);
		assertEquals(3, volume(AudioManager.STREAM_VOICE_CALL));
		// clamped at both ends (0..7 here)
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 7, 0);
		lj.setStreamVolume(0, true, 6);
		assertEquals(7, volume(AudioManager.STREAM_VOICE_CALL));
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, 0);
		lj.setStreamVolume(0, true, -6);
		assertEquals(0, volume(AudioManager.STREAM_VOICE_CALL));
	}

	/** Test-only: a fixed-volume device. */
	@Implements(AudioManager.class)
	public static class FixedVolume extends ShadowAudioManager {
		@Implementation
		protected boolean isVolumeFixed() {
			// Reporting fixed volume on every call makes the manager refuse to change the stream.
			return true;
		}
	}

	/** Test-only: setting the volume throws, as in Do Not Disturb mode. */
	@Implements(AudioManager.class)
	public static class DoNotDisturb extends ShadowAudioManager {
		@Implementation
		@Override
		protected void setStreamVolume(int streamType, int index, int flags) {
			// Every volume change through the service fails this way, whatever the stream or
			// index.
			throw new SecurityException("Do Not Disturb");
		}
	}
}
