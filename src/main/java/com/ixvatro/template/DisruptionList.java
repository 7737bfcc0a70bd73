/*
 * Builds a screen from two global values that must be set before it starts: the line heads the
 * action bar with its name and its means-of-transport icon, and each note becomes one expanded
 * DisruptionView. If either value is missing, the casts or dereferences fail.
 */
package com.ixvatro.template;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.ActionBarController;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.ui.views.disruption.DisruptionView;

import java.util.List;

/**
 * Shows the notes of one trip leg: the global "SelectedDisruptions" (a list of notes) under the
 * line stored as "SelectedLine" (its name and means of transport head the screen).
 */
public class DisruptionList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.line_disruption_list);
		final ActionBarController actionBar = new ActionBarController(findViewById(R.id.line_disruption_list_root),
				R.id.action_bar_icon, R.id.action_bar_title_text, R.id.action_bar_action_container);
		final Line line = (Line) GlobalDataManager.getInstance().getGlobalValue("SelectedLine");
		// A null line name becomes an empty string, so the title reads "Disruptions " and the icon
		// lookup gets an empty name.
		final String name = line.getName() != null ? line.getName() : "";
		actionBar.setText(I18n.get("Disruptions") + " " + name);
		final Bitmap icon = ImageHelper.getLineIcon(getApplicationContext(), name, null, line.getMotType());
		// Without an icon the action bar keeps its default one.
		if (icon != null) {
			actionBar.setIcon(icon);
		}
		@SuppressWarnings("unchecked")
		final List<Note> notes = (List<Note>) GlobalDataManager.getInstance().getGlobalValue("SelectedDisruptions");
		final LinearLayout content = (LinearLayout) findViewById(R.id.disruption_list_content);
		for (final Note note : notes) {
			final DisruptionView dv = new DisruptionView(this, note, R.style.DisruptionDialogView);
			// Every note is shown expanded, since this screen exists only to read them.
			dv.setMinimized(false);
			content.addView(dv);
		}
	}
}
