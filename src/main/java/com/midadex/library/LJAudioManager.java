/*
 * Lists the device's audio inputs and outputs whose types appear in two fixed allow-lists, and
 * reports their counts, channel counts, names, ids and info objects by index. The index-based
 * getters read lists that are rebuilt only by the constructor and by the two count methods, so
 * callers should fetch a count before indexing. Below Android M the device lists stay empty:
 * counts report 1, names are empty and lookups return null. Volume requests go through the system
 * music stream for outputs and the voice-call stream for inputs.
 */
package com.midadex.library;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LJAudioManager {
	private AudioManager audioManager = null;
	/**
	 * Filled by updateAdis in device enumeration order; an index into this list is the device
	 * number the getters take.
	 */
	private List<AudioDeviceInfo> adiInputs;
	private List<AudioDeviceInfo> adiOutputs;
	private int iOutputLatency;
	private Context ctx = null;
	/**
	 * Each map serves as both the filter for which device types are kept and the source of the
	 * label appended to device names.
	 */
	private static final Map<Integer, String> allowedAdiInputs;
	private static final Map<Integer, String> allowedAdiOutputs;

	static {
		// LinkedHashMap keeps insertion order; the map is wrapped read-only once filled, and the
		// same variable is then reused for the output map.
		Map<Integer, String> aMap = new LinkedHashMap<>();
		aMap.put(AudioDeviceInfo.TYPE_AUX_LINE, "AUX line");
		aMap.put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "bluetooth A2DP");
		aMap.put(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "bluetooth SCO");
		aMap.put(AudioDeviceInfo.TYPE_BUILTIN_MIC, "built-in mic");
		aMap.put(AudioDeviceInfo.TYPE_USB_ACCESSORY, "USB accessory");
		aMap.put(AudioDeviceInfo.TYPE_USB_DEVICE, "USB device");
		aMap.put(AudioDeviceInfo.TYPE_USB_HEADSET, "USB headset");
		aMap.put(AudioDeviceInfo.TYPE_WIRED_HEADSET, "wired headset");
		allowedAdiInputs = Collections.unmodifiableMap(aMap);

		aMap = new LinkedHashMap<>();
		aMap.put(AudioDeviceInfo.TYPE_AUX_LINE, "AUX line");
		aMap.put(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "bluetooth A2DP");
		aMap.put(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "bluetooth SCO");
		aMap.put(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "built-in speaker");
		aMap.put(AudioDeviceInfo.TYPE_HDMI, "HDMI");
		aMap.put(AudioDeviceInfo.TYPE_HDMI_ARC, "HDMI ARC");
		aMap.put(AudioDeviceInfo.TYPE_USB_ACCESSORY, "USB accessory");
		aMap.put(AudioDeviceInfo.TYPE_USB_DEVICE, "USB device");
		aMap.put(AudioDeviceInfo.TYPE_USB_HEADSET, "USB headset");
		aMap.put(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "wired headphones");
		aMap.put(AudioDeviceInfo.TYPE_WIRED_HEADSET, "wired headset");
		allowedAdiOutputs = Collections.unmodifiableMap(aMap);
	}



	LJAudioManager(Context ctx) {
		this.ctx = ctx;
		audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		adiInputs = new ArrayList<>();
		adiOutputs = new ArrayList<>();
		// getOutputLatency is hidden API, so it is looked up by reflection
		try {
			Method m = audioManager.getClass().getMethod("getOutputLatency", int.class);
			iOutputLatency = (int) (m.invoke(audioManager, AudioManager.STREAM_MUSIC));
		} catch (Exception e) {
			iOutputLatency = 0;
		}
		// Filling the lists here lets the index-based getters work even before a count method is
		// called.
		updateAdis();
	}

	private void updateAdis() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return;
		}
		adiInputs.clear();
		adiOutputs.clear();
		AudioDeviceInfo[] audioDeviceInfos = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
		for (AudioDeviceInfo adi : audioDeviceInfos) {
			// Because of the else-if, a device that reports itself as both source and sink is only
			// checked against the input list.
			if (adi.isSource()) {
				if (allowedAdiInputs.containsKey(adi.getType())) {
					adiInputs.add(adi);
				}
			} else if (adi.isSink()) {
				if (allowedAdiOutputs.containsKey(adi.getType())) {
					adiOutputs.add(adi);
				}
			}
		}
	}


	/**
	 * Each call re-enumerates devices, which also refreshes the lists that the index-based getters
	 * use.
	 */
	public int getDeviceOutputCount() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return 1;
		}
		updateAdis();
		return adiOutputs.size();
	}

	public int getDeviceInputCount() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return 1;
		}
		updateAdis();
		return adiInputs.size();
	}

	/**
	 * Only the upper bound is checked, so iDevice must not be negative. Unlike the input version,
	 * this can return 0 when the device reports no channel counts.
	 */
	public int getDeviceOutputChannelCount(int iDevice) {
		if (iDevice > adiOutputs.size() - 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return 1;
		} else {
			return adiOutputs.get(iDevice).getChannelCounts().length;
		}
	}

	public int getDeviceInputChannelCount(int iDevice) {
		if (iDevice > adiInputs.size() - 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return 1;
		} else {
			int iChannelCount = adiInputs.get(iDevice).getChannelCounts().length;
			// An empty channel-count array is reported as one channel.
			return iChannelCount == 0 ? 1 : iChannelCount;
		}
	}

	public String getDeviceOutputName(int iDevice) {
		if (iDevice > adiOutputs.size() - 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return "";
		} else {
			AudioDeviceInfo adiThis = adiOutputs.get(iDevice);
			// For example, a product name "Pixel" on a built-in speaker gives "Pixel built-in
			// speaker".
			return adiThis.getProductName() + " " + allowedAdiOutputs.get(adiThis.getType());
		}
	}

	public String getDeviceInputName(int iDevice) {
		if (iDevice > adiInputs.size() - 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return "";
		} else {
			AudioDeviceInfo adiThis = adiInputs.get(iDevice);
			return adiThis.getProductName() + " " + allowedAdiInputs.get(adiThis.getType());
		}
	}

	/**
	 * Returns 0 when there is no such device (past the list or below M).
	 */
	public int getDeviceId(int iDevice, boolean isInput) {
		AudioDeviceInfo adiThis = getDeviceInfo(iDevice, isInput);
		return adiThis == null ? 0 : adiThis.getId();
	}

	/**
	 * Reads the list as last built, without refreshing it.
	 */
	public AudioDeviceInfo getDeviceInfo(int iDevice, boolean isInput) {
		List<AudioDeviceInfo> adiThisSet = isInput ? adiInputs : adiOutputs;

		if (iDevice > adiThisSet.size() - 1 || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			return null;
		} else {
			return adiThisSet.get(iDevice);
		}
	}

	public boolean setStreamVolume(int iDevice, boolean isInput, int iGainDecibels) {
		// On API 21 and above, a fixed-volume device cannot be changed, so false is returned
		// before any device lookup.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH && audioManager.isVolumeFixed()) {
			return false;
		}
		AudioDeviceInfo adiThis = getDeviceInfo(iDevice, isInput);
		if (!isInput) {
			// getStreamVolumeDb needs Android P and the device's type, so without either nothing
			// is changed and false is returned.
			if (adiThis == null || android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
				return false;
			}
			int iMinIndex = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
			int iMaxIndex = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int iBestIndex = iMinIndex;
			float fBestDelta = Float.MAX_VALUE;
			// pick the volume index whose dB level is closest to the requested gain
			for (int i = iMinIndex; i <= iMaxIndex; i++) {
				float fDecibels = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, i, adiThis.getType());
				float fThisDelta = Math.abs(fDecibels - iGainDecibels);
				// Strict comparison keeps the lowest index on ties. With levels of -12 dB at index
				// 8 and -9 dB at index 9, a request of -10 gives deltas 2 and 1, so index 9 is
				// chosen.
				if (fThisDelta < fBestDelta) {
					fBestDelta = fThisDelta;
					iBestIndex = i;
				}
			}

			try {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, iBestIndex, AudioManager.FLAG_SHOW_UI);
			} catch (Exception e) {
				Log.d("NCH", "The user's phone is in Do Not Disturb Mode." + e.getMessage());
				return false;
			}

		} else {
			// For inputs the gain is used only for its sign: the voice-call index moves one step,
			// so a current index of 5 with gain -3 becomes 4, clamped to the stream's range.
			int iCurVoiceGain = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// getStreamMinVolume needs Android P; below it the lowest index is 0.
			int iMin = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(AudioManager.STREAM_VOICE_CALL) : 0;
			int iMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			if (iGainDecibels < 0) {
				iCurVoiceGain--;
				iCurVoiceGain = Math.max(iCurVoiceGain, iMin);
			} else if (iGainDecibels > 0) {
				iCurVoiceGain++;
				iCurVoiceGain = Math.min(iCurVoiceGain, iMax);
			}
			// A gain of 0 writes the current index back unchanged and still shows the volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, iCurVoiceGain, AudioManager.FLAG_SHOW_UI);
		}
		return true;
	}
}
