/*
 * Turns TripEvent instructions into sentences from the speech pattern bundle. Line names,
 * directions and locations are wrapped in a delimiter so TextToSpeechEngine.speakLocalizedText can
 * speak them in the map locale. The delimiter is "$" unless the device's default language equals
 * the configured map locale; then it is empty and the whole sentence uses one language. One
 * builder works from distance and one from time: each picks a pattern by the event's action, fills
 * its placeholders, and replaces hyphens with spaces.
 */
package com.ixvatro.common.speech.textToSpeech;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.efa.basic.TripEvent;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TextToSpeechHelper {
	private final ResourceBundle speechPatterns;
	private String defaultLanguage;
	/**
	 * Wraps substituted names so the engine can recognise them as map-locale segments.
	 */
	private String delimiter = "$";
	
	public TextToSpeechHelper(final ResourceBundle patterns) {
		this.speechPatterns = patterns;
		this.defaultLanguage = Locale.getDefault().getLanguage();
		final AppConfig appConfig = AppConfig.getInstance();
		// A null Map_Locale simply compares unequal, which keeps "$".
		if (defaultLanguage.equals(appConfig.Map_Locale)) {
			delimiter = "";
		}
	}

	/**
	 * Determines the correct article.
	 * For the moment the language is fixed as German.
	 * 
	 * @param mot The MOT to check
	 * @return The article 'die' or 'den' to use
	 */
	@SuppressWarnings("unused")
	private String getArticle(final int mot) {
		String article;
		switch (mot) {
			case 1: /* Fallthrough */
			case 2:
			case 4:
				article = speechPatterns.getString("speech.articleDie");
				break;
			default:
				article = speechPatterns.getString("speech.articleDen");
				break;
		}
		return article;
	}

	/**
	 * Determines the correct article for a location.
	 * 
	 * @param location A String describing the location
	 * @return The article to use
	 */
	@SuppressWarnings("unused")
	private CharSequence getArticle(final String location) {
		String article;
		if (defaultLanguage.equalsIgnoreCase("EN")) {
			article = speechPatterns.getString("speech.at");
		} else if (defaultLanguage.equalsIgnoreCase("DE")) {
			if (location.toLowerCase().endsWith("gasse") || location.toLowerCase().endsWith("straße")) {
				article = speechPatterns.getString("speech.articleDie");
			} else {
				article = speechPatterns.getString("speech.articleDen");
			}
		} else {
			article = " ";
		}
		return article;
	}
	
	@SuppressWarnings("unused")
	private String getLineName(final int mot, final String line) {
		String lineName = speechPatterns.getString("speech.mot" + mot) + " " + line;
		return lineName.replaceAll("  "," ");
	}

	@SuppressWarnings("unused")
	private String getMinutes(long seconds) {
		long minutes = seconds / 60L;
		String text;
		if (minutes < 2) {
			text = speechPatterns.getString("speech.shortly");
		} else {
			text = "in " + minutes + " " + speechPatterns.getString("speech.minutes");
		}
		return text;
	}

	/**
	 * Returns "" for a missing key. The direct getString calls in speakTripEventTime throw
	 * MissingResourceException instead.
	 */
	protected String getPattern(final String key) {
		String word = "";
		try {
			word = speechPatterns.getString(key);
		} catch (MissingResourceException mre) {
			// ignore this exception
		}
		return word;
	}

	/**
	 * distanceTo is in metres and is used only in the final branch. The pattern key comes from the
	 * lowercased action name.
	 */
	public String speakTripEventDistance(TripEvent te, int distanceTo) {
		String textToSpeech;
		
		// The placeholders start with "$", like the delimiter. String.replace is literal, so
		// neither needs escaping.
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			textToSpeech = getPattern("speech." + te.getActionName().toLowerCase()); 
			textToSpeech = textToSpeech.replace("$LINENAME", delimiter + te.getDisplayLineName() + delimiter);
			textToSpeech = textToSpeech.replace("$TOWARDS", delimiter +  te.getTowardsText() + delimiter);
		} else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			textToSpeech = getPattern("speech." + te.getActionName().toLowerCase()); 
			textToSpeech = textToSpeech.replace("$LOCATION", delimiter +  te.getLocationText() + delimiter);
		} else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE) || te.getAction().equals(TripEvent.Action.WALK_PT)) {
			textToSpeech = getPattern("speech.walk_arrive");
			textToSpeech = textToSpeech.replace("$LOCATION", delimiter + te.getLocationText() + delimiter);
		} else {
			textToSpeech = getPattern("speech.please");
			textToSpeech += distanceSpeech(distanceTo);
			textToSpeech += " " + getPattern("speech." + te.getActionName().toLowerCase());
			// " at <location>" is appended only when the location text is non-null and non-empty.
			if ( (te.getLocationText() != null) && (te.getLocationText().length() > 0) ) {
				textToSpeech += " " + getPattern("speech.at");
				textToSpeech +=  " " + delimiter + te.getLocationText() + delimiter; 
			}
		}
		
		// Hyphens inside names are also turned into spaces.
		return textToSpeech.replaceAll("-", " ");
	}

	/**
	 * Returns "" when the action matches none of the branches. One pass of replaceAll halves runs
	 * of spaces, so four spaces become two.
	 */
	public String speakTripEventTime(TripEvent te, long timeToIn) {
		String textToSpeech = "";
		
		if (te.getAction().equals(TripEvent.Action.ENTER_VEHICLE)) {
			textToSpeech = speechPatterns.getString("speech.enter_vehicle");
			textToSpeech = textToSpeech.replace("$LINENAME", delimiter + te.getDisplayLineName() + delimiter);
			textToSpeech = textToSpeech.replace("$TOWARDS", delimiter + te.getTowardsText() + delimiter);
		} else if (te.getAction().equals(TripEvent.Action.EXIT_VEHICLE)) {
			textToSpeech = speechPatterns.getString("speech.exit_vehicle");
			textToSpeech = textToSpeech.replace("$LOCATION", delimiter + te.getLocationText() + delimiter);
		} else if (te.getAction().equals(TripEvent.Action.WALK_ARRIVE)) {
			textToSpeech = speechPatterns.getString("speech.walk_arrive");
			textToSpeech = textToSpeech.replace("$LOCATION", delimiter + te.getLocationText() + delimiter);
		} else if (te.isTurnInstruction()) {
			textToSpeech = getPattern("speech.please");
			textToSpeech = textToSpeech + " " + getPattern("speech." + te.getActionName().toLowerCase());
			if ((te.getLocationText() != null) && (te.getLocationText().length() > 0)) {
				textToSpeech += " " + getPattern("speech.at");
				textToSpeech += " " + delimiter + te.getLocationText() + delimiter;
			}
		}
		
		return textToSpeech.replaceAll("-", " ").replaceAll("  ", " ");
	}

	/**
	 * Example: 1250 gives " in 1 km and 250 meters" and 2000 gives " in 2 kms", using the bundle's
	 * words. 0 or any negative value leaves only " in", because neither part is above zero.
	 */
	protected String distanceSpeech(int distanceTo) {
		int distanceKM = distanceTo / 1000;
		int distanceM = distanceTo % 1000;
		String s = " " + getPattern("speech.in");
		if (distanceKM > 0) {
			if (distanceKM == 1) {
				s += " " + distanceKM + " " + getPattern("speech.km");
			} else {
				s += " " + distanceKM + " " + getPattern("speech.kms");
			}
		}
		if (distanceM > 0) {
			if (distanceKM > 0) {
				s += " " + getPattern("speech.and");
			}
			if (distanceM == 1) {
				s += " " + distanceM + " " + getPattern("speech.meter");
			} else {
				s += " " + distanceM + " " + getPattern("speech.meters");
			}
		}
		return s;
	}

}
