package com.ixvatro.common.speech.textToSpeech;

import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class TextToSpeechSpeakerUpToApiLevel8 implements ITextToSpeechSpeaker {
	
	@Override
	public void speak(AudioManager audioManager, TextToSpeech engine, HashMap<String, String> speechParams, String txt, int queueMode) {
		
		// The text is spoken on the notification stream with the caller's queue mode. A single space
		// is then always appended on the music stream.
		speechParams.clear();
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_NOTIFICATION));
		engine.speak(txt, queueMode, speechParams);
		
		speechParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		engine.speak(" ", TextToSpeech.QUEUE_ADD, speechParams);
	}
	
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		// nothing to do here
	}

}
