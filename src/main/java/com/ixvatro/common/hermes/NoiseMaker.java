/*
 * Turns Hermes listener notifications into speech and vibration on Android. onSomethingHappened
 * picks, per message, what to speak through the text-to-speech engine and whether to vibrate.
 * Approaching messages are skipped for events whose audible flag is false. Vibration goes through
 * vibrate, which keeps a shared timestamp so that at most one pattern starts per five seconds,
 * while the static warnVibrate skips that limit. A null engine silences speech, and vibration
 * stays off until setVibrateEnabled(true).
 */
package com.ixvatro.common.hermes;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.speech.textToSpeech.TextToSpeechEngine;

public class NoiseMaker implements HermesListener {
	
	private AudioManager audioManager = null;
    /**
     * This Android pattern waits 1 ms, then gives three 300 ms pulses, each followed by a 300 ms
     * pause.
     */
    private final long[] patternApproaching = { 1, 300, 300, 300, 300, 300, 300};
    private TextToSpeechEngine ttsEngine = null;
    private Vibrator vibrator = null;
    private boolean speakWelcomeMessage = false;
    private boolean vibrateEnabled = false;
    /**
     * Starting at -1 lets the very first vibrate call pass the five-second check.
     */
    private long lastVibrationTimestamp = -1;
    
    
    public static void warnVibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Start without a delay
		// Each element then alternates between vibrate, sleep, vibrate, sleep...
		long[] pattern = {
		    1, 50, 50, 50
		};
		// The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
		v.vibrate(pattern, -1);
	}
    
    public NoiseMaker(Context context, TextToSpeechEngine ttsEngine) {
    	Log.d("NoiseMaker","C'tor NoiseMaker");
    	this.ttsEngine = ttsEngine;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        this.audioManager = (AudioManager )context.getSystemService(Context.AUDIO_SERVICE);
    }
    
	@Override
	public void onSomethingHappened(com.ixvatro.common.hermes.HermesListener.MessageHeaders msg, Object... data) {
		try {
			Log.d("NoiseMaker","#onSomehtingHappened >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			switch (msg) {
				case APPROACHING_TRIP_EVENT_DISTANCE:
					HermesTripEvent tripEventDistance = (HermesTripEvent)data[0];
					if (!tripEventDistance.isAudible())
					{
						Log.d("NoiseMaker","#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}

					Double distance = (Double) data[1];
					if (this.ttsEngine != null) {
						// intValue truncates, so a distance of 149.8 is spoken as 149.
						int meters = distance.intValue();
						this.ttsEngine.speakTripEventDistance(tripEventDistance.getTripEvent(), meters);
					}
					if (this.vibrateEnabled)
						vibrate(patternApproaching, -1);
					break;
				case APPROACHING_TRIP_EVENT_TIME:
					HermesTripEvent tripEventTime = (HermesTripEvent)data[0];
					if (!tripEventTime.isAudible()) {
						Log.d("NoiseMaker","#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
						return;
					}

					Long time = (Long) data[1];
					if (this.ttsEngine != null) {
						// Integer division truncates, so a time of 65999 is passed on as 65.
						this.ttsEngine.speakTripEventTime(tripEventTime.getTripEvent(), time/1000L,false);
					}
					if (this.vibrateEnabled)
						vibrate(patternApproaching, -1);
					break;
				case DESTINATION_REACHED:
					if (this.ttsEngine != null)
						this.ttsEngine.speakDestinationReached();
					break;
				case STATUS_DELAYED:
				case STATUS_OFF_TRACK:
				case SPEED_UP:
				case STATUS_NOT_REACHABLE:
				case STATUS_HAS_MISSED_VEHICLE:
					if (this.vibrateEnabled)
						vibrate(new long[] {0, 100, 100, 100, 100, 100, 500, 100, 100, 100, 100, 100}, -1);
					if (this.ttsEngine != null) {
						// The translation key is built from the message's string form, so each of
						// these five statuses needs its own entry.
						String speech = I18n.get("RecalculationReason." + msg);
						this.ttsEngine.speak(speech);
					}
					break;
				case TURNED_ON:
					if (this.ttsEngine != null&& this.speakWelcomeMessage)
						this.ttsEngine.speakTurnOn();
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			Log.e("NoiseMaker",ex.getLocalizedMessage());
			ex.printStackTrace();
		}
		Log.d("NoiseMaker","#onSomehtingHappened <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
	}

	public void setSpeakWelcomeMessage(boolean speakWelcomeMessage) {
		this.speakWelcomeMessage = speakWelcomeMessage;
	}

	public boolean isVibrateEnabled() {
		return vibrateEnabled;
	}

	public void setVibrateEnabled(boolean vibrateEnabled) {
		this.vibrateEnabled =vibrateEnabled;
	}

	/**
	 * loopCount is passed on as Android's repeat index, and callers here use -1 for no repeat. A
	 * pattern requested within 5000 ms of the last started one is dropped, not queued.
	 */
	protected void vibrate(long[] pattern, int loopCount) {
		// höchstens einmal alle 5 Sekunden vibrieren
		if(System.currentTimeMillis()-lastVibrationTimestamp>=5000) {
			lastVibrationTimestamp = System.currentTimeMillis();
			this.vibrator.vibrate(pattern, loopCount);
		}
	}
}
