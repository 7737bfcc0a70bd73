package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares the current trip between devices over NFC. AndroidDummyNfcManager stands for devices
 * without NFC, Android14NfcManager beams with Android Beam.
 */
public abstract class AbstractNfcManager
{
	public abstract boolean isNfcSupported();

	/**
	 * Prepares sending from the given activity.
	 */
	public abstract void init(Activity activity);

	/**
	 * Takes in a trip received with the intent that started the activity.
	 * @return whether the intent held one
	 */
	public abstract boolean processIncoming(Intent intent);
}
