/*
 * Wraps Android's TextToSpeech so callers can speak departure notices, fixed phrases and trip
 * instructions built from a resource bundle of speech patterns. The constructor starts the engine,
 * which initialises asynchronously with this object as listener, and picks a speaker class by API
 * level. onInit then sets the native language, loads the patterns and the TextToSpeechHelper, and
 * marks the object ready. Every spoken text passes through speak(String,int), which drops text
 * with only a warning until onInit has run. Segments wrapped in "$" are spoken in the map locale.
 */
package com.ixvatro.common.speech.textToSpeech;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.TripEvent;

import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechEngine implements TextToSpeech.OnInitListener {
	
	/**
	 * Null until onInit loads it. While it is null, getPattern returns "" for every key.
	 */
	private ResourceBundle speechPatterns;
	private TextToSpeech engine = null;
	/**
	 * Set to true at the end of onInit whatever status was passed in. speak and speakToFile do
	 * nothing until then.
	 */
	private boolean isReady = false;
	private static final String CLASS_TAG = "TextToSpeechEngine";
	private Locale nativeLocale;
	/**
	 * Locale for location names. It falls back to "de" when the constructor receives null.
	 */
	private Locale mapLocale = null;
	
	/**
	 * One map shared by every utterance. The speaker clears and refills it on each call.
	 */
	private final HashMap<String, String> speechParams = new HashMap<String, String>(); 	// Parameters used for speech settings
	/**
	 * Created in onInit only when the pattern bundle loads. While it is null, both trip-event
	 * methods do nothing.
	 */
	private TextToSpeechHelper ttsHelper = null;
	/**
	 * Also registered in onInit as the engine's utterance-completed listener.
	 */
	private ITextToSpeechSpeaker speaker = null;
	AudioManager audioManager = null; 

	public TextToSpeechEngine() {
	}

	/**
	 * Creates a new TTS Engine.
	 * 
	 * @param context The context to initialize with
	 * @param nativeLanguage The language of the phone that TTS should use as default language
	 * @param mapLocale The locale which is used for the map
	 */
	public TextToSpeechEngine(Context context, final String nativeLanguage, final String mapLocale) {
		// Only nativeLanguage is required. A null mapLocale is replaced below.
		if (nativeLanguage == null) {
			throw new IllegalArgumentException("Need a language to work with. You have given nulls");
		}
		this.engine = new TextToSpeech(context, this);
		
		this.nativeLocale = new Locale(nativeLanguage);

		String _mapLocale = mapLocale;
		if (_mapLocale==null) {
			_mapLocale = "de";
			Log.d(CLASS_TAG,"No map locale given, using 'de' as default one.");
		}
		this.mapLocale = new Locale(_mapLocale);

		Log.d(CLASS_TAG,"Generate locale: " + this.mapLocale.getLanguage() + " from config value: " + _mapLocale);
		
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		
		// FROYO is API level 8. The speaker is loaded by class name, so the class for level 8 and
		// above, which uses audio focus calls, is only loaded on devices that have them. If
		// loading fails, the error is logged and speaker stays null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			// ITextToSpeechSpeaker for Android API Level under 8
			try {
				speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerUpToApiLevel8").newInstance();
			} catch (Exception e) {
				Log.e( CLASS_TAG, e.getLocalizedMessage() , e );
			}
		} else {
			// ITextToSpeechSpeaker for Android SDK Level 8 and higher
			try {
				speaker = (ITextToSpeechSpeaker) Class.forName("com.ixvatro.common.speech.textToSpeech.TextToSpeechSpeakerApiLevel8AndGreater").newInstance();
			} catch (Exception e) {
				Log.e( CLASS_TAG, e.getLocalizedMessage() , e );
			}
		}	
	}

	/**
	 * Returns "" when patterns are not loaded or the key is missing, so callers build text from
	 * empty pieces instead of failing.
	 */
	protected String getPattern(final String key) {
		String word = "";
		if (speechPatterns == null) {
			Log.w(CLASS_TAG, "Speech patterns not loaded, ignoring '" + key + "'.");
			return word;
		}
		try {
		word = speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
			// ignore this exception
		}
		return word;
	}

	public boolean isReady() {
		return isReady;
	}

	@Override
	public void onInit(int status) {
		Log.d("TextToSpeech",System.currentTimeMillis() + " on init called");
		if (status == TextToSpeech.SUCCESS) {
			Log.d("TextToSpeech","SUCCESS");
			// Only an exact LANG_AVAILABLE result sets the language. A country- or variant-level
			// match is logged as unavailable, and the engine keeps its default language.
			if (engine.isLanguageAvailable(nativeLocale) == TextToSpeech.LANG_AVAILABLE) {
				engine.setLanguage(nativeLocale);
				Log.i(CLASS_TAG, "Setting language '" + nativeLocale.getLanguage() + "'.");
			} else {
				Log.e(CLASS_TAG, "Language '" + nativeLocale.getLanguage() + "' is not available!");
			}
			// Load the speech patterns for the native language
			try {
			  // If this fails, speechPatterns and ttsHelper stay null, but the object is still
			  // marked ready below.
			  speechPatterns = ResourceBundle.getBundle("res.raw.speech_patterns", nativeLocale);
			  this.ttsHelper = new TextToSpeechHelper(speechPatterns);
			  Log.d(CLASS_TAG, "Susccessfully loaded speech patterns for '"  + nativeLocale.toString() + "'.");
			} catch (Exception e) {
				Log.e(CLASS_TAG, "Failed to load speech patterns for '" + nativeLocale.toString() + "'.");
			}
		} else {
			Log.d(CLASS_TAG,"ERROR");
		}
		
		// Registered after both branches, so the speaker gets completion callbacks even when init
		// did not succeed.
		this.engine.setOnUtteranceCompletedListener(speaker);
		isReady = true;
	}

	/**
	 * isReady is not reset, so later speak calls still reach the speaker.
	 */
	public void shutdown() {
		// The engine is shut down whether or not initialisation has finished.
		if (engine != null) {
			engine.shutdown();
		}
	}

	public void speak(String txt) {
		speak(txt,TextToSpeech.QUEUE_ADD);
	}

	protected void speak(final String txt, final int queueMode) {
		if (isReady) {
			Log.d(CLASS_TAG,"speaker: " + speaker.getClass()+ " text: " + txt);
			speaker.speak(this.audioManager, this.engine, this.speechParams, txt, queueMode);

		} else {
			Log.w(CLASS_TAG,"I'm not ready!");
		}
	}

	/**
	 * diff is in minutes. Example: with diff 5, %time becomes the "in" pattern, then " 5 ", then
	 * the "minutes" pattern. replaceAll reads "$" and "\" in the line or stop name as group
	 * references and escapes.
	 */
	public void speakDeparture(final Departure dep, final int diff) {
		String notifyText = getPattern("speech.notifyAboutDeparture");
		String mot = getPattern("speech.mot" + dep.getMot());
		notifyText = notifyText.replaceAll("%mot", mot);
		notifyText = notifyText.replaceAll("%line", dep.getLineName());
		String time;
		// 0 uses "now", 1 uses the singular wording, and any other value, including a negative
		// one, is spoken as a number with the plural.
		if (diff == 0) {
			time = getPattern("speech.now");
		} else if (diff == 1) {
			time = getPattern("speech.in") + " " + getPattern("speech.1minute") + " " + getPattern("speech.minute");
		} else {
			time = getPattern("speech.in") + " " + diff + " " + getPattern("speech.minutes");
		}
		notifyText = notifyText.replaceAll("%time", time);
		notifyText = notifyText.replaceAll("%stop", dep.getDeparturePoint().getName());
		speak(notifyText);
	}
	
	public void speakDestinationReached() {
		String notifyText = getPattern("speech.destination_reached");
		speak(notifyText);
	}
	
	public void speakTurnOff() {
		String notifyText = getPattern("speech.hermes_off");
		speak(notifyText);
	}
	
	public void speakTurnOn() {
		String notifyText = getPattern("speech.hermes_on");
		speak(notifyText);
	}
	
	/**
	 * The language is switched only when mapLocale differs from nativeLocale, and it is restored
	 * right after the text is queued.
	 */
	private void speakLocalizedLocation(final String localizedLocationName) {
		if (localizedLocationName != null) {
			if (mapLocale != null) {
				if (!mapLocale.equals(nativeLocale)) engine.setLanguage(mapLocale);
			}
			speak(localizedLocationName);
			if (mapLocale != null) {
				if (!mapLocale.equals(nativeLocale)) engine.setLanguage(nativeLocale);
			}
		}
	}
	
	/**
	 * Example: "Turn at $Main St$ now" splits on "$" into ["Turn at ", "Main St", " now"], so odd
	 * indices are locations. A leading "$" gives an empty first part, which is skipped.
	 */
	protected void speakLocalizedText(final String text) {
			String[] parts = text.split("\\$");
			for (int i=0;i<parts.length;i++) {
				if ((i % 2) == 0) {
					// that's normal text
					if (parts[i].length() > 0) {
						speak(parts[i]);
					}
				} else {
					// that's the location
					if (parts[i].length() > 0) {
						speakLocalizedLocation(parts[i]);
					}
				}
			}
	}

	/**
	 * Passes QUEUE_FLUSH to the speaker. Whether earlier speech is cut off depends on the queue
	 * mode the speaker actually uses.
	 */
	public void speakNow(String txt) {
		speak(txt,TextToSpeech.QUEUE_FLUSH);
	}
	
	public void speakPattern(final String key) {
		String txt = getPattern(key);
		speak(txt);
	}
	
	public void speakPatternNow(final String key) {
		String txt = getPattern(key);
		speakNow(txt);
	}
	
	/**
	 * Nothing is written while not ready. The engine's result code is only logged.
	 */
	public void speakToFile(String txt, String filename) {
	    if ( isReady ) {
		    int ret = engine.synthesizeToFile(txt, null, filename);
			Log.v(CLASS_TAG,"SpeakToFile() returned " + ret);
    	}
	}
	
	/**
     * Speaks the distance to the event, so that the user knows where to go.
     *
     * @param te         The TripEvent to speak
     * @param distanceTo in meters
     */
	public void speakTripEventDistance(TripEvent te, int distanceTo) {
		// Does nothing when the patterns failed to load in onInit.
		if (this.ttsHelper!=null) {
			String textToSpeech = ttsHelper.speakTripEventDistance(te, distanceTo);
			speakLocalizedText(textToSpeech);
		}
	}
    
	/**
     * Speaks the time to the event, so that the user knows when to act.
     *
     * @param te        The TripEvent to speak
     * @param timeToIn  in seconds
     * @param isTooLate not used
     */
	public void speakTripEventTime(TripEvent te, long timeToIn, boolean isTooLate) {
		if (this.ttsHelper!=null) {
			String textToSpeech = ttsHelper.speakTripEventTime(te, timeToIn);
			speakLocalizedText(textToSpeech);
		}
	}
    
	/**
	 * Calls the engine directly, without checking isReady.
	 */
	public void stopAll() {
		this.engine.stop();
	}
}
