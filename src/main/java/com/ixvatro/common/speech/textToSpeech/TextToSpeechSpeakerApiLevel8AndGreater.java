/*
 * Speaks each text on the music stream while holding transient audio focus. Focus is requested
 * only when no utterance is counted as playing, and abandoned once completion callbacks bring the
 * count back to zero. The count works because every utterance carries an utterance ID; Android
 * reports completion only for utterances that have one. The AudioManager captured on the first
 * speak call is the one the callback later uses.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class TextToSpeechSpeakerApiLevel8AndGreater implements ITextToSpeechSpeaker {
	/**
	 * Rises by one per speak call and falls by one per completion callback.
	 */
	private int utterancesPlaying = 0; 										// Counter for utterances currently playing
	private AudioManager audioManager = null;  								// AudioManager for this context
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = 	// Listener on changes of audio focus
		new AudioManager.OnAudioFocusChangeListener() {
			// Focus changes are ignored, so speech carries on after focus is lost.
			public void onAudioFocusChange(int focusChange) {
				// nothing to do here
			}	
		};

		
	@Override
	public void speak(AudioManager am, TextToSpeech engine, HashMap<String, String> speechParams, String txt, int queueMode) {
		
		// Only the first AudioManager is kept. onUtteranceCompleted needs it to have been set by
		// an earlier speak call.
		if (audioManager == null) {
			audioManager = am;
		}
		
		speechParams.clear();
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// Every utterance gets the same ID, so the counter cannot tell them apart and only counts
		// them.
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "ID");
		
		Log.d("ITextToSpeechSpeaker","speaking text: " + txt);
		
		if (utterancesPlaying < 1) {
			Log.d("ITextToSpeechSpeaker","requesting focus: " + utterancesPlaying);
			am.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
		}
		
		// queueMode is not used. Text is always queued after earlier speech.
		engine.speak(txt,TextToSpeech.QUEUE_ADD,speechParams);
		
		utterancesPlaying += 1;

	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		utterancesPlaying -= 1;
		
		// Clamped to zero so extra callbacks cannot push the count negative.
		if (utterancesPlaying < 1) {
			utterancesPlaying = 0;
			Log.d("ITextToSpeechSpeaker","abandon focus: " + utterancesPlaying);
			audioManager.abandonAudioFocus(audioFocusChangeListener);
		} 
	}
	

}
