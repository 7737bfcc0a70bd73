/*
 * Reports NFC as unsupported, rejects every incoming intent, and does nothing on init.
 */
package com.ixvatro.efa.nfc;

import android.app.Activity;
import android.content.Intent;

public class AndroidDummyNfcManager extends AbstractNfcManager
{

	@Override
	public boolean isNfcSupported()
	{
		return false;
	}

	@Override
	public boolean processIncoming(Intent intent)
	{
		return false;
	}

	@Override
	public void init(Activity activity)
	{
		return;
	}
}
