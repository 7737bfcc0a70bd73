package com.ixvatro.common.ui.tabs;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixvatro.efa.content.MdvTabActivity;

/**
 * A tab whose UI is built into a root view of the host (MdvTabActivity) rather than into its own
 * window. The host starts it as a child activity, then calls onCreateAsTab before its first
 * onResume, and hands it the host's Back key and options menu.
 */
public abstract class TabableActivity extends Activity {
	private boolean created = false;

	public abstract void onCreateAsTab(MdvTabActivity mainActivity, ViewGroup root, Bundle savedInstanceState);

	public boolean isCreated() {
		return created;
	}

	protected void setCreated(boolean created) {
		this.created = created;
	}
}
