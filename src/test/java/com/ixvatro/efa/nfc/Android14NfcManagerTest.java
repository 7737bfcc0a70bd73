/*
 * Sends a stored trip answer from one Android14NfcManager to another through Robolectric's NFC
 * shadows. The sender reads the TripResponse global when Android Beam's push callback builds the
 * message. The receiver gets that message inside an NDEF intent and saves it under
 * BeamedTripResponse.
 */
package com.ixvatro.efa.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import com.ixvatro.common.util.GlobalDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class Android14NfcManagerTest {

	@Test
	public void beamedTripResponseArrivesOnTheOtherSide() {
		// The non-ASCII name checks that the text survives the conversion into bytes and back.
		String trip = "<efa><ts><tp><ls><l><ps><p><n>Zürich</n></p></ps></l></ls></tp></ts></efa>";
		GlobalDataManager.getInstance().saveGlobalValue("TripResponse", trip);
		// The NFC hardware and both NFC system features are faked so that an adapter exists for
		// the activity.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.nfc.any", true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Android14NfcManager sender = new Android14NfcManager();
		sender.init(activity);
		// Android Beam asks the registered callback for the message when devices touch
		NdefMessage message = Shadows.shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback()
				.createNdefMessage(null);
		// The record's MIME type is application/ followed by the package name.
		assertEquals("application/" + activity.getPackageName(), new String(message.getRecords()[0].getType()));

		Android14NfcManager receiver = new Android14NfcManager();
		receiver.init(activity);
		// An intent that is not an NDEF discovery is refused.
		assertFalse(receiver.processIncoming(new Intent(Intent.ACTION_MAIN)));
		Intent beamed = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		beamed.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] { message });
		assertTrue(receiver.processIncoming(beamed));
		assertEquals(trip, GlobalDataManager.getInstance().getGlobalValue("BeamedTripResponse"));
	}
}
