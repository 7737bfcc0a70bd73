package com.ixvatro.efa.content;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.tabs.TabableActivity;
import com.ixvatro.common.util.ActionBarController;

import java.util.LinkedHashMap;

/**
 * Tab host: an action bar, a strip of tab buttons and the content of the shown tab. A tab is a
 * child activity; a plain Activity shows its own window, a TabableActivity builds its UI into a
 * root view of this host. Only the shown tab is resumed.
 */
public class MdvTabActivity extends ActivityGroup {
	private final LinkedHashMap<String, Intent> tabs = new LinkedHashMap<String, Intent>();
	private final LinkedHashMap<String, View> tabViews = new LinkedHashMap<String, View>();
	private ActionBarController actionBarController;
	private LinearLayout tabStrip;
	private FrameLayout tabContent;
	private boolean forwarding = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mdv_tab_host);
		actionBarController = new ActionBarController(findViewById(R.id.action_bar), R.id.action_bar_icon,
				R.id.action_bar_title_text, R.id.action_bar_action_container);
		tabStrip = (LinearLayout) findViewById(R.id.tab_strip);
		tabContent = (FrameLayout) findViewById(R.id.tab_content);
	}

	/**
	 * Starts the tab's activity at once, so that it is created (not resumed) while this host is
	 * being created; a TabableActivity then builds its UI into a new tab_root.
	 */
	protected void addTab(final String tag, String label, Class<? extends Activity> activityClass) {
		Intent intent = new Intent(this, activityClass);
		tabs.put(tag, intent);
		Window window = getLocalActivityManager().startActivity(tag, intent);
		Activity activity = getLocalActivityManager().getActivity(tag);
		if (activity instanceof TabableActivity) {
			ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.tab_root, tabContent, false);
			((TabableActivity) activity).onCreateAsTab(this, root, null);
			tabViews.put(tag, root);
		} else {
			tabViews.put(tag, window.getDecorView());
		}
		Button button = new Button(this);
		button.setText(label);
		button.setTag(tag);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTab(tag);
			}
		});
		tabStrip.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
	}

	/** Shows the tab: the shown tab is paused, this one resumed (when the host is resumed). */
	public void showTab(String tag) {
		if (!tabs.containsKey(tag)) {
			return;
		}
		getLocalActivityManager().startActivity(tag, tabs.get(tag));
		tabContent.removeAllViews();
		tabContent.addView(tabViews.get(tag), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			Button button = (Button) tabStrip.getChildAt(i);
			button.setTypeface(tag.equals(button.getTag()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
		}
	}

	public ActionBarController getActionBarController() {
		return actionBarController;
	}

	/**
	 * The shown tab gets the menu calls. A tab without its own handler hands them back to this
	 * host (Activity's default for a child), which then answers false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return forwardMenuCall(menu, null, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return forwardMenuCall(menu, null, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return forwardMenuCall(null, item, false) || super.onOptionsItemSelected(item);
	}

	private boolean forwardMenuCall(Menu menu, MenuItem item, boolean prepare) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (forwarding || current == null) {
			return false;
		}
		forwarding = true;
		try {
			if (item != null) {
				return current.onOptionsItemSelected(item);
			}
			if (prepare) {
				return current.onPrepareOptionsMenu(menu);
			} else {
				return current.onCreateOptionsMenu(menu);
			}
		} finally {
			forwarding = false;
		}
	}

	/** A TabableActivity lives in this window, so it gets the keys first (Back leaves its edit mode). */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Activity current = getLocalActivityManager().getCurrentActivity();
		if (current instanceof TabableActivity && current.onKeyDown(keyCode, event)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
