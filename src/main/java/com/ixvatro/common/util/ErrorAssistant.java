package com.ixvatro.common.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;

import java.util.ArrayList;

/**
 * This class provides a situation resolver view for error messages.
 *
 */
public class ErrorAssistant {
	
	/**
	 * This method creates a Situation Resolver View. It is initialized with a header, a description text, an
	 * array list with action labels and a list of actions to perform. The action labels are put under the text
	 * and are clickables. If these are pressed the assigned action is performed. This routine is mainly intended
	 * for displaying the situation resolver view in an activity.
	 *
	 * @param activity The activity to show the situation resolver view in.
	 * @param header The header information. If this is passed as null, the header text of the layout is kept.
	 * @param description The body description of the error with hints on how to resolve the situation. This can be
	 * null, then the description text of the layout is kept.
	 * @param actionLabels This is a list of strings with text labels for the actions which can be performed. If
	 * null is passed, no action buttons are added.
	 * @param actions A list for actions which can help to recover from the error. If this is null, no action
	 * buttons are added.
	 * @returns A view object which contains the new situation resolver view.
	 * @throws IllegalArgumentException If the number of actions and action labels is different.
	 */	
	public static View generateErrorAssistantView(Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions) {
		// Black text, for showing the view in an activity.
		return generateErrorAssistantView(activity, header, description, actionLabels, actions, Color.BLACK);
	}
	
	/**
	 * This method creates a Situation Resolver View. It is initialized with a header, a description text, an
	 * array list with action labels and a list of actions to perform. The action labels are put under the text
	 * and are clickables. If these are pressed the assigned action is performed. This routine is mainly intended
	 * for displaying the situation resolver view in a dialog.
	 *
	 * @param activity The activity to show the situation resolver view in.
	 * @param header The header information. If this is passed as null, the header text of the layout is kept.
	 * @param description The body description of the error with hints on how to resolve the situation. This can be
	 * null, then the description text of the layout is kept.
	 * @param actionLabels This is a list of strings with text labels for the actions which can be performed. If
	 * null is passed, no action buttons are added.
	 * @param actions A list for actions which can help to recover from the error. If this is null, no action
	 * buttons are added.
	 * @returns A view object which contains the new situation resolver view.
	 * @throws IllegalArgumentException If the number of actions and action labels is different.
	 */	
	public static View generateErrorAssistantDialog(Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions) {
		// The same view with light gray text, for showing it in a dialog.
		return generateErrorAssistantView(activity, header, description, actionLabels, actions, Color.LTGRAY);
	}	
	
	/**
	 * This method creates a Situation Resolver View. It is initialized with a header, a description text, an
	 * array list with action labels and a list of actions to perform. The action labels are put under the text
	 * and are clickables. If these are pressed the assigned action is performed.
	 *
	 * @param activity The activity to show the situation resolver view in.
	 * @param header The header information. If this is passed as null, the header text of the layout is kept.
	 * @param description The body description of the error with hints on how to resolve the situation. This can be
	 * null, then the description text of the layout is kept.
	 * @param actionLabels This is a list of strings with text labels for the actions which can be performed. If
	 * null is passed, no action buttons are added.
	 * @param actions A list for actions which can help to recover from the error. If this is null, no action
	 * buttons are added.
	 * @param color The color of the text used in the situation resolver view.
	 * @returns A view object which contains the new situation resolver view.
	 * @throws IllegalArgumentException If the number of actions and action labels is different.
	 */
	public static View generateErrorAssistantView(Activity activity, final String header, final String description, final ArrayList<String> actionLabels, final ArrayList<Runnable> actions, int color) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated without a parent, so the root's layout parameters are not applied. The caller
		// must attach the returned view.
		View errorAssistantView = inflater.inflate(R.layout.error_situation_resolver, null);
		
		TextView headerView = ((TextView)errorAssistantView.findViewById(R.id.error_resolver_header));
		// A null header keeps the layout's text, but the colour is applied either way.
		if (header != null) {  headerView.setText(header);  }		
		headerView.setTextColor(color);
		
		TextView descView = ((TextView)errorAssistantView.findViewById(R.id.error_resolver_description));
		if (description != null) {  descView.setText(description);  }			
		descView.setTextColor(color);
		
		// create actions list
		if (actionLabels != null && actions != null) {
			// The check runs before any button is created, so a mismatch leaves the action list
			// empty. Buttons are added only when both lists are non-null, and empty lists add
			// none.
			if (actionLabels.size() != actions.size()) { throw new IllegalArgumentException("Number of action labels does not match number of actions!"); }
			LinearLayout actionList = (LinearLayout)errorAssistantView.findViewById(R.id.error_resolver_action_list);
			for (int i = 0; i < actions.size(); i++) {
				// The index is copied into a final variable for the listener. The action is
				// fetched from the list at click time, so later changes to the list change what
				// runs.
				final int index = i;
				Button b = new Button(activity);
				// Each button spans the full width of the action list.
				b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				b.setGravity(Gravity.CENTER);
				// Padding values are pixels, not density-independent units.
				b.setPadding(5, 5, 5, 5);
				b.setText(actionLabels.get(i));
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Runnable r = actions.get(index);
						r.run();
					}
				});
				// Buttons appear in the same order as the lists.
				actionList.addView(b);
			}
		}
		
		return errorAssistantView;
	}


}
