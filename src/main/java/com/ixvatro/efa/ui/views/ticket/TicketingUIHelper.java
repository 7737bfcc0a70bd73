/*
 * Builds the small views and section maps used by the ticket screens: a title row, a grey
 * information text, a press-style scale animation, a filled-in row for one purchased ticket, and
 * two ways of grouping tickets into ordered sections. The view builders take a context or
 * container and either return a fresh view or attach one, keeping no state of their own. Both
 * grouping methods return a LinkedHashMap, so the order in which sections are inserted is the
 * order a caller sees when iterating the map.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.ticketing.availableTickets.AvailableTicketsLoader;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TicketingUIHelper {

	/**
	 * add a static title to the view which is included into the linear layout
	 * @param container
	 * @param title
	 */
	public static void addTitleView(LinearLayout container, String title, boolean allSameHeight){
		LinearLayout ll = (LinearLayout) View.inflate(container.getContext(), R.layout.ticketing_title_view, null);
		// Without the same-height option the layout's own padding is cleared, so the title row is
		// only as tall as its text.
		if(!allSameHeight)
			ll.setPadding(0, 0, 0, 0);

		TextView titleView = (TextView) ll.findViewById(R.id.title);
		titleView.setText(title);

		container.addView(ll);
	}

	/**
	 * generates simple tet views used for information. eg "No tickets available" etc.
	 * @param context
	 * @param text
	 * @return
	 */
	public static TextView generateInformationView(Context context, String text){
		TextView retVal = new TextView(context);
		retVal.setText(text);
		retVal.setTextColor(Color.DKGRAY);

		return retVal;

	}

	/**
	 * Starts the zoom in zoom out animation of the given view.
	 *
	 * @param view	to be animated
	 */
	public static void startFancyScaleAnimation(final View view) {
		// The pivot values are absolute pixels here, so over 200 ms the view shrinks from 1.0 to
		// 0.8 toward a point one pixel from its top-left corner.
		ScaleAnimation scale = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, 1.0f, 1.0f);
		scale.setDuration(200);
		scale.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// This starts only when the shrink ends. It scales x from 1.0 to 1.2 and holds y
				// at 1.2 for another 200 ms. Neither animation keeps its end state, so the view
				// returns to its normal size afterwards.
				ScaleAnimation scale = new ScaleAnimation(1.0f, 1.2f, 1.2f, 1.2f, 1.0f, 1.0f);
				scale.setDuration(200);
				view.startAnimation(scale);
			}
		});


		view.startAnimation(scale);
	}

	/**
	 * Create a view of a purchased ticket
	 * @param context
	 * @param parent
	 * @param ticket
	 * @return
	 */
	public static View createPurchasedTicketView(Context context, ViewGroup parent, Ticket ticket){

		Format threeLetterMonth = new SimpleDateFormat("MMM");
		Calendar calendar = Calendar.getInstance();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		View v = inflater.inflate(R.layout.ticket_list_item_purchased, parent, false);

		TextView date = (TextView)v.findViewById(R.id.remainder);
		TextView remainderUnit = (TextView)v.findViewById(R.id.remainderUnit);

		// The milliseconds left until expiry choose what is shown. More than a day gives the day
		// of the month and its upper-case short month name, more than an hour gives whole hours,
		// any time still ahead gives whole minutes, and an expired ticket shows nothing. Example:
		// 3 h 20 min left is 12,000,000 ms, and 12,000,000 / 3,600,000 truncates to 3 hours.
		long nextExpirationIn = ticket.getValidTo().getTime() - System.currentTimeMillis();
		calendar.setTime(ticket.getValidTo());
		if(nextExpirationIn > 1000 * 60 * 60 * 24)
		{
			date.setText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
			remainderUnit.setText(threeLetterMonth.format(ticket.getValidTo()).toUpperCase());
		} else if(nextExpirationIn > 1000 * 60 * 60) {
			date.setText(String.valueOf(nextExpirationIn / (1000 * 60 * 60)));
			remainderUnit.setText(context.getString(R.string.hours_abbreviation).toUpperCase());
		} else if(nextExpirationIn > 0) {
			date.setText(String.valueOf(nextExpirationIn / (1000 * 60)));
			remainderUnit.setText(context.getString(R.string.minutes_abbreviation).toUpperCase());
		} else {
			date.setText("");
			remainderUnit.setText("");
		}

		TextView title = (TextView)v.findViewById(R.id.title);
		title.setText(ticket.getName());

		TextView description = (TextView)v.findViewById(R.id.description);
		description.setText(ticket.getDescription(context));

		TextView purchasedDate = (TextView)v.findViewById(R.id.purchasedDate);
		// This is true only when the purchase lies more than a day from now in either direction,
		// and it is passed to the helper as its date flag. The same rule is reused for the
		// validity times below.
		boolean showDate = Math.abs(ticket.getPurchasedAt().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS;
		purchasedDate.setText(context.getString(R.string.ticket_purchased_at) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getPurchasedAt(), Locale.getDefault().getCountry(), showDate));

		// The validity text joins three parts: start, "to" and end. A future start gives "from
		// <time> to <end>", and a start already passed gives the plain valid label, then " to
		// <end>". An expired ticket blanks both start and "to", leaving only the invalid label.
		String start = context.getString(R.string.ticket_valid) + " ";

		if(ticket.getValidFrom().getTime() > System.currentTimeMillis()){
			showDate = Math.abs(ticket.getValidFrom().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS ;
			start = context.getString(R.string.from_time) + " " + DateTimeHelper.getLocalizedDateTime(ticket.getValidFrom(), Locale.getDefault().getLanguage(), showDate);
		}

		String end = context.getString(R.string.ticket_invalid);
		String to = " " + context.getString(R.string.to_time).toLowerCase() + " ";

		if(ticket.getValidTo().getTime() > System.currentTimeMillis()){
			showDate = Math.abs(ticket.getValidTo().getTime() - System.currentTimeMillis()) > DateUtils.DAY_IN_MILLIS;
			end = DateTimeHelper.getLocalizedDateTime(ticket.getValidTo(), Locale.getDefault().getLanguage(), showDate);
		} else {
			start = "";
			to = "";
		}

		TextView validDate = (TextView)v.findViewById(R.id.validDate);
		validDate.setText(start + to + end);

		final ImageView providerIcon = (ImageView)v.findViewById(R.id.providerIcon);
		// getIdentifier returns 0 when no drawable is named after the organisation id. The icon is
		// then made invisible, which keeps its space in the row.
		int iconId = context.getResources().getIdentifier("orgidicon_" + ticket.getOrgId(), "drawable", context.getPackageName());
		if(iconId > 0)
		{
			providerIcon.setVisibility(View.VISIBLE);
			providerIcon.setImageResource(iconId);
		}
		else
			providerIcon.setVisibility(View.INVISIBLE);


		ImageView ticketingIconView = (ImageView)v.findViewById(R.id.backendIcon);
		if(ticket.getTicketingBackendIconResId() == null)
		{
			ticketingIconView.setVisibility(View.INVISIBLE);
		}
		else
		{
			ticketingIconView.setVisibility(View.VISIBLE);
			// Only the first resource id in the backend icon array is shown.
			ticketingIconView.setImageResource(ticket.getTicketingBackendIconResId()[0]);
		}

		return v;
	}

	/**
	 * Creates empty sections for the groups (entries in angle brackets) from {@link AppConfig#Ticket_List}.
	 * @param tickets list of tickets to sectionize.
	 * @return map sectionized ticket list
	 */
	public static Map<String, List<Ticket>> sectionizeTicketListByName(List<Ticket> tickets){
		final Map<String, List<Ticket>> retVal = new LinkedHashMap<String, List<Ticket>>();


		final String[] ticketList = AppConfig.getInstance().Ticket_List;
		for (int i = 0; i < ticketList.length; i++) {

			// Only config entries starting with "<" become keys, with their first and last
			// characters dropped, so "<Day>" gives the key "Day". A repeated group gets a fresh
			// empty list but keeps its first position in the map.
			if(ticketList[i].startsWith("<")){
				List<Ticket> list = new ArrayList<Ticket>();
				String group = ticketList[i].substring(1, ticketList[i].length() -1);
				retVal.put(group, list);
			}
		}

		return retVal;
	}

	/**
	 * Sectionizes the ticket list by their traffic network.
	 * @param tickets list of tickets to sectionize
	 * @return map with tickets grouped by their traffic network id or the {@link AvailableTicketsLoader#GENERIC_TICKET_SECTION_KEY} key
	 */
	public static Map<String, List<Ticket>> sectionizeTicketListByTrafficNetwork(List<Ticket> tickets){
		// Tickets are grouped by traffic network id in the order each id is first met, and tickets
		// without an id go under the generic section key. trafficNetworks records each distinct id
		// once, so its size is the number of real networks seen.
		Map<String, List<Ticket>> retVal = new LinkedHashMap<String, List<Ticket>>();
		List<String> trafficNetworks = new ArrayList<String>();

		for(Ticket ticket : tickets){
			String key = ticket.getTrafficNetworkId();
			if(key != null && !trafficNetworks.contains(key)){
				trafficNetworks.add(key);
			} else if(key == null) {
				key = AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY;
			}

			List<Ticket> list;
			if(retVal.containsKey(key))
				list = retVal.get(key);
			else
				list = new ArrayList<Ticket>();

			list.add(ticket);
			retVal.put(key, list);
		}

		// with only one traffic network, its tickets are shown in the generic section
		if(trafficNetworks.size() == 1){
			// Both sections are removed before the merged list is put back, so the map ends up
			// holding only the generic key, with the network's tickets first and the id-less
			// tickets after them. Example: two tickets of network A plus one ticket without a
			// network give a single generic section of three tickets.
			List<Ticket> keyTickets = retVal.get(trafficNetworks.get(0));
			retVal.remove(trafficNetworks.get(0));
			// tickets without a network already in the generic section stay there
			List<Ticket> generic = retVal.remove(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY);
			if (generic != null) {
				keyTickets.addAll(generic);
			}
			retVal.put(AvailableTicketsLoader.GENERIC_TICKET_SECTION_KEY, keyTickets);

			int x = tickets.size();
			int y = keyTickets.size();

		}

		return retVal;
	}

}
