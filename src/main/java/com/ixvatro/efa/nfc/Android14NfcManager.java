package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.util.Log;

import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.efa.profile.ProfileManager;

import java.nio.charset.Charset;

/**
 * This is the NfcManager for Android API level 14+ which supports Android Beam only.
 * Concept: A byte[] is the data that goes into a single NDEF record, which is wrapped into an NDEF message.
 */

public class Android14NfcManager extends AbstractNfcManager implements NfcAdapter.CreateNdefMessageCallback
{

	private NfcAdapter nfc = null;
	private Activity activity;
	private String encoding;

	@Override
	public boolean isNfcSupported()
	{
		return true;
	}

	@Override
	public void init(Activity activity)
	{
		this.activity = activity;
		// Requires an NFC-capable device, because the adapter returned here is used without a null
		// check.
		nfc = NfcAdapter.getDefaultAdapter(activity);
		nfc.setNdefPushMessageCallback(this, activity);

		final String efaKey = ProfileManager.getInstance().getActiveEfaKey();

		// The same encoding encodes the outgoing payload and decodes incoming payloads, so both
		// devices need the same setting to read the text unchanged.
		encoding = AppConfig.getInstance().EfaConfigs.get(efaKey).XMLEncoding;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent nfcEvent)
	{
		try
		{
			// An NdefMessage contains NdefRecords, each made of a TNF, a type, an id and a payload
			// => TNF: MIME media
			// => The TYPE: MIME Type
			// => The ID: empty
			// => The Payload: the trip response

			// Get the data (the trip response) from the global data manager
			String tripResponse = (String) GlobalDataManager.getInstance().getGlobalValue("TripResponse");

			// Nothing is shared until a trip response has been stored; returning null makes
			// Android Beam send nothing.
			if (tripResponse == null)
			{
				return null;
			}
			// Encode the response with the configured encoding
			byte[] bytes;
			try
			{
				// An unknown encoding name throws here, and the platform default charset is used
				// instead.
				bytes = tripResponse.getBytes(encoding);
			}
			catch (Exception e)
			{
				// Fall back
				bytes = tripResponse.getBytes();
			}

			// Return the Ndef message which is MIME message only currently
			NdefMessage message = new NdefMessage(
					new NdefRecord[]{createMimeRecord(
							"application/" + activity.getApplication().getPackageName(), bytes)});

			return message;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public NdefRecord createMimeRecord(String mimeType, byte[] payload)
	{
		NdefRecord mimeRecord = null;
		// Returns null if no trip response is stored, even if a payload is given.
		String tripResponse = (String) GlobalDataManager.getInstance().getGlobalValue("TripResponse");

		if (tripResponse != null)
		{
			byte[] typeField;
			try
			{
				// Get the mime information as a byte array
				typeField = mimeType.getBytes(Charset.forName(encoding));
			}
			catch (Exception e)
			{
				// Fall back
				typeField = mimeType.getBytes(Charset.forName("utf8"));
			}

			// The record id is left empty; only the type and payload carry data.
			mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA, typeField, new byte[0], payload);
		}
		return mimeRecord;
	}

	@Override
	public boolean processIncoming(Intent intent)
	{
		// Check to see if the Activity started due to an Android Beam
		if (intent.getAction() != null && intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED))
		{
			handleIncomingNfcIntent(intent);
			return true;
		}
		return false;
	}

	/**
	 * Reads the trip response from the first record of the beamed Ndef message and stores it in the global data
	 * manager.
	 *
	 * @param intent
	 *        intent to process
	 */
	private void handleIncomingNfcIntent(Intent intent)
	{
		Log.d("NFC", "Incoming NFC intent");

		String data;
		try
		{
			// Only the first message is handled
			NdefMessage msg = (NdefMessage) intent.getParcelableArrayExtra(
					NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
			// The payload of the first ndef record contains the response xml
			byte[] payload = msg.getRecords()[0].getPayload();

			// Try to load the encoding
			try
			{
				data = new String(payload, encoding);
			}
			catch (Exception e)
			{
				// Fall back
				data = new String(payload);
			}

			// Stored under a different key from the outgoing "TripResponse", so a received trip
			// does not replace this device's own.
			GlobalDataManager.getInstance().saveGlobalValue("BeamedTripResponse",
					data);

		}
		catch (Exception e)
		{
			e.printStackTrace();

		}
	}

}
