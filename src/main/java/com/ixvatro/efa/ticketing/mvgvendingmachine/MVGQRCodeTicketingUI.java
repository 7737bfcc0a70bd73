/*
 * Builds the Android views for the QR-code ticketing backend. The details view stacks the ticket
 * title, then a QR image taken from the ticket's extension, then a purchase hint; the image and
 * the hint are added only when their resources are found by name. The additional-options view is
 * built only for SINGLE_TICKET tickets and is null for all others, and no button bar is shown
 * under it.
 */
package com.ixvatro.efa.ticketing.mvgvendingmachine;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.AdditionalTicketOptionCallback;
import com.ixvatro.efa.ticketing.AuthenticatorCallback;
import com.ixvatro.efa.ticketing.MobileTicketingUI;
import com.ixvatro.efa.ui.views.ticket.TicketingUIHelper;

public class MVGQRCodeTicketingUI extends MobileTicketingUI {

	private MVGQRCodeTicketing backend = null;

	public MVGQRCodeTicketingUI(MVGQRCodeTicketing backend) {
		this.backend = backend;
	}

	@Override
	public LinearLayout generateTicketDetailsView(Ticket t, Context context, TicketDetailsViewCallback callback) {
		LinearLayout rll = new LinearLayout(context);
		rll.setOrientation(LinearLayout.VERTICAL);

		TicketingUIHelper.addTitleView(rll, t.getTitle(), false);
		ImageView iv = new ImageView(context);
		// Only the QR-code extension type adds an image; any other extension, or none, leaves just
		// the title and the hint.
		if (t.getTicketExtension() != null && t.getTicketExtension() instanceof MVGQRCodeTicketExtension) {
			MVGQRCodeTicketExtension tme = (MVGQRCodeTicketExtension) t.getTicketExtension();
			int id = context.getResources().getIdentifier(tme.getDrawableId(), "drawable", context.getPackageName());
			// getIdentifier returns 0 for an unknown drawable name, so only a resolved id adds the
			// image.
			if (id > 0) {
				LinearLayout.LayoutParams llp = UIHelper.generateLLParamsMatchParentWrapContent();
				iv.setImageResource(id);
				// Weight 1 lets the image take the space left in the vertical layout, and
				// CENTER_INSIDE scales it down to fit without cropping.
				llp.weight = 1;
				iv.setLayoutParams(llp);
				rll.addView(iv);
				iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
		int hintResId = context.getResources().getIdentifier("ticket_purchase_hint", "string", context.getPackageName());
		// Without a string resource named ticket_purchase_hint the view ends after the image;
		// bottom gravity places the hint text at the bottom of its own box.
		if (hintResId > 0) {
			TextView tv = TicketingUIHelper.generateInformationView(context, context.getString(hintResId));
			tv.setGravity(Gravity.BOTTOM);
			rll.addView(tv);
		}
		return rll;
	}

	@Override
	public Dialog generateWelcomeView(Context context, AuthenticatorCallback callback) {
		return null;
	}

	@Override
	public View generateAdditionalTicketOptionsView(Context context, Ticket ticket, AdditionalTicketOptionCallback callback) {
		
		
		Resources res = context.getResources();
		// getDimension returns pixels as a float, and the cast to int drops the fraction for the
		// padding.
		int containerMargin = (int) res.getDimension(R.dimen.container_margin);

		LinearLayout ll = new LinearLayout(context);
		ll.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(containerMargin, containerMargin, containerMargin, containerMargin);

		TicketingUIHelper.addTitleView(ll, ticket.getTitle(), false);

		// A ScrollView takes a single direct child, so the options go into an inner vertical
		// container.
		ScrollView sv = new ScrollView(context);
		LinearLayout.LayoutParams llp = UIHelper.generateLLParamsMatchParentWrapContent();
		sv.setLayoutParams(llp);
		ll.addView(sv);

		LinearLayout container = new LinearLayout(context);
		container.setLayoutParams(UIHelper.generateLLParamsMatchParentWrapContent());
		container.setOrientation(LinearLayout.VERTICAL);
		sv.addView(container);

		// Checking the key for null before equals sends keyless tickets down the null branch.
		if (ticket.getKey() != null && ticket.getKey().equals("SINGLE_TICKET")) {
			int hintResId = context.getResources().getIdentifier("ticket_SINGLE_TICKET_hint", "string", context.getPackageName());
			String ticketHint = context.getString(hintResId);
			TextView infoView = TicketingUIHelper.generateInformationView(context, ticketHint);
			ll.addView(infoView);
		} else {
			// Every other ticket gets no options view, so the caller receives null.
			ll = null;
		}

		return ll;

	}

	@Override
	public boolean showButtonbarOnAdditionalticketOptionsView() {
		return false;
	}
}
