package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Hands text to the platform's speech engine; one implementation per API level.
 */
@SuppressWarnings("deprecation")
public interface ITextToSpeechSpeaker extends TextToSpeech.OnUtteranceCompletedListener {

	void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String txt, int queueMode);
}
