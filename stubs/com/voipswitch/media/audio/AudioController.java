package com.voipswitch.media.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * Stand-in for the maker's audio library, which can't be had here: started, it puts the audio
 * system in communication mode, and stopped, back in normal mode.
 */
public class AudioController {

	private final AudioManager audioManager;

	public AudioController(final Context context) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void start() {
		this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	}

	public void stop() {
		this.audioManager.setMode(AudioManager.MODE_NORMAL);
	}
}
