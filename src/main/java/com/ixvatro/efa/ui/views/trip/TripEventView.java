/*
 * Lays out and paints one step of a trip as a custom view: an optional fare, icon, time, action
 * text, stop name, line with direction, walking distance, planned time, note and report hints, a
 * child-event expander and a vertical progress indicator. The static factory builds one view per
 * event from a Trip, choosing a Hermes variant with synthesized walk rows when the context is an
 * IHermesActivity. drawEvent does both measuring and painting: with a null canvas it only advances
 * y and returns the height, which onMeasure uses, and onDraw later calls it again with a real
 * canvas. Setters for progress, current or approaching state and expansion change what the next
 * draw shows.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Html;
import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.basic.TripEvent;
import com.ixvatro.efa.basic.TripEvent.Action;
import com.ixvatro.efa.social.disruptions.data.Report;
import com.ixvatro.template.IHermesActivity;

import java.util.ArrayList;
import java.util.List;

import org.acra.ErrorReporter;

/**
 * Colors and font sizes come from the style's typed array; init builds the paints from them, so it
 * must run after those fields are set.
 */
public class TripEventView extends MdvCustomView {

	public static final int EVENT_TYPE_CONNECTION_INFO = 5;
	public static final int EVENT_TYPE_ENTER_VEHICLE = 2;
	public static final int EVENT_TYPE_EXIT_VEHICLE = 3;
	public static final int EVENT_TYPE_TURN_INSTRUCTION = 4;
	public static final int EVENT_TYPE_WAIT = 0;
	public static final int EVENT_TYPE_WALK = 1;

	// Defines the different display types for the trip event view
	public enum TripEventDisplayType{
		STANDARD,
		DELAY_ONLY,				// only the delay is displayed
		DELAY_ONLY_COLORED		// only the delay is displayed (in green/red based on the value)
	}
	
	/**
	 * init overwrites this from AppConfig; an unrecognised config string leaves it at STANDARD.
	 * The two delay modes use the planned time and draw a minute delay instead of the planned-time
	 * row.
	 */
	protected TripEventDisplayType displayType = TripEventDisplayType.STANDARD;

	/**
	 * Read from typed-array indices 0 to 3, with red, 20 and 16 as fallbacks.
	 */
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;

	/**
	 * Drawn left of the time; all following text on the first row shifts right by its width plus
	 * 5.
	 */
	protected Bitmap actionIcon = null;
	/**
	 * This flag and currentTripItem only affect drawing while isHermesActivated is true, where
	 * they pick the side bar color.
	 */
	protected boolean approachingTripItem = false;
	protected boolean currentTripItem = false;
	/**
	 * Set only on the walk views synthesized by the Hermes branch of generateFromTrip.
	 */
	protected boolean hasTurnInstructions = false;

	protected final Paint hermesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * When true, the connector line above the indicator circle is not drawn.
	 */
	private boolean isFirstTripEvent = false;
	protected boolean isHermesActivated = false;

	protected Paint largeTextPaint;
	/**
	 * -1 draws no progress overlay; 0 to 100 fills that percentage of the line below the circle.
	 */
	private int progressOfTripEvent = -1;
	private Paint indicatorBackPaint;
	private Paint indicatorPaint;

	protected Paint smallTextPaint;
	/**
	 * Written by measureHeight from largeTextPaint's ascent.
	 */
	protected int ascent;
	/**
	 * Decided in setTripEvent; when true the hint row shows the note header instead of the generic
	 * warning.
	 */
	private boolean showNoteInline = false;

	protected TripEvent tripEvent =  null;

	protected final String atTimeString;
	protected final String atDistanceString;

	private final Bitmap maximizedIcon;
	private final Bitmap minimizedIcon;
	private String inDistanceString;

	protected boolean areChildEventsShown = false;

	public TripEventView(Context context, int styleId)
	{
		super(context, null, styleId);

		// Indices 0 to 3 of this array are colors and dimensions; the array is recycled right
		// after reading.
		final TypedArray ar = context.getResources().obtainTypedArray(styleId);
		this.colorBold = ar.getColor(0, 0xFFFF0000);
		this.colorDiscreet = ar.getColor(1, 0xFFFF0000);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		this.atTimeString = I18n.get("atTime");
		this.atDistanceString = I18n.get("atDistance");
		
		this.maximizedIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.expander_ic_maximized);
		this.minimizedIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.expander_ic_minimized);
		// Called last because the paints need the colors and font sizes read above.
		init();
	}

	/**
	 * Returns one view per trip event in event order; the Hermes branch may add extra walk views.
	 */
	public static ArrayList<TripEventView> generateFromTrip(Context context, Trip trip, int styleId)
	{
		ArrayList<TripEventView> events = new ArrayList<TripEventView>();

		if (context instanceof IHermesActivity)
		{
			// The true flag asks TripEvent for a list that includes turn instructions, which the
			// inserted walk rows below depend on.
			List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, true);
			for (int i=0; i<tripEvents.size(); i++)
			{
				TripEvent event = tripEvents.get(i);

				// Add the motion event (walking, enter/exit vehicle, turn instructions)
				TripEventView tev = new HermesTripEventView(context, styleId);
				// Assigned directly rather than through setTripEvent, so these views keep
				// showNoteInline false and request no layout.
				tev.tripEvent = event;
				events.add(tev);

				TripEvent next = null;
				if (i < (tripEvents.size()-1)) next = tripEvents.get(i+1);
				if (next != null)
				{
					// If the current event isn't a turn instruction and the next one is,
					// add a walk event that covers the following turn instructions
					if (!event.isTurnInstruction() && next.isTurnInstruction())
					{
						final TripEvent tripEvent = new TripEvent(Action.WALK);
						// Duplicate the endpoint from the next event
						// Make sure the end location is not a turn location, if it is, search for a usable one
						// This can happen at the end of a trip
						for (int searchIndex = i+1; searchIndex < tripEvents.size(); searchIndex++) {
							TripEvent endWalk = tripEvents.get(searchIndex);
							if (!endWalk.isTurnInstruction()) {
								tripEvent.setLocation(endWalk.getLocation());
								break;
							}
						}

						tev = new HermesTripEventView(context, styleId);
						tev.hasTurnInstructions = true;
						tev.tripEvent = tripEvent;
						events.add(tev);
					}
				}
			}
		}
		else
		{
			// Plain views for non-Hermes contexts; each gets an action icon only if the matching
			// bitmap exists.
			List<TripEvent> tripEvents = TripEvent.generateFromTrip(trip, false);

			for (TripEvent tripEvent : tripEvents) {
				TripEventView tev = new TripEventView(context, styleId);
				tev.setTripEvent(tripEvent);

				if (tripEvent.getAction() == Action.CONNECTION_INFO_97) {
					Bitmap b = ImageHelper.getBitmap(context, "mot97");
					if (b != null) tev.setActionIcon(b);
				}
				if (tripEvent.getAction() == Action.CONNECTION_INFO_98) {
					Bitmap b = ImageHelper.getBitmap(context, "mot98");
					if (b != null) tev.setActionIcon(b);
				}

				if (tripEvent.getAction() == Action.WALK || tripEvent.getAction() == Action.WALK_PT) {
					Bitmap b = ImageHelper.getBitmap(context, "mot100");
					if (b != null)
						tev.setActionIcon(b);
				}

				if (tripEvent.getAction() == Action.CYCLING) {
					Bitmap b = ImageHelper.getBitmap(context, "mot107");
					if (b != null)
						tev.setActionIcon(b);
				}
				// The first view added is marked so its indicator has no line above the circle.
				if (events.size() == 0) {
					tev.setIsFirstTripEvent(true);
				}
				events.add(tev);
			}
		}
		return events;
	}

	public boolean areChildEventsShown() {
		return areChildEventsShown;
	}

	/**
	 * Returns the y just below this event, which is the view's height. A null canvas measures
	 * only, so every draw is guarded; order of sections fixes the vertical layout.
	 */
	protected int drawEvent(Canvas canvas, int canvasWidth) {
		int y;
		if (tripEvent == null) {
			y = 0;
		}
		else {
			// Calculate intend for additional lines
			int leftOffset = getPaddingLeft() + 40;
			int directionIntend = leftOffset;

			int x = directionIntend;
			y = getPaddingTop();

			// The 35 pixels keep text clear of the side bar and ticket area; the expander icon
			// width is reserved only when there are child events.
			int contentWidth = canvasWidth - directionIntend - getPaddingRight() - 35;
			if (tripEvent.getChildEvents().size() > 0 && this.minimizedIcon != null) {
				contentWidth -= this.minimizedIcon.getWidth();
			}
			try {
				int normalFontHeight = (int) (-largeTextPaint.ascent() + largeTextPaint.descent());
				int smallFontHeight = (int) (-smallTextPaint.ascent() + smallTextPaint.descent());

				// Only the first ticket's fare is drawn, right-aligned on the first row; x is not
				// advanced, so long text can overlap it.
				if (tripEvent.getTickets().size() > 0) {
					final Ticket ticket = tripEvent.getTickets().get(0);
					if (ticket.getFare() > 0) {
						if (canvas != null) {
							final String ticketStr = ticket.getFormattedFare();
							final int ticketWidth = (int) smallTextPaint.measureText(ticketStr);
							final int tx = canvasWidth - ticketWidth;
							canvas.drawText(ticketStr, tx, y + normalFontHeight, smallTextPaint);
						}
					}
				}
				if (actionIcon != null) {
					if (canvas != null) {
						// Centres the icon on the text row: for a 40 px icon and 30 px font height
						// the top sits at y-5 plus the descent.
						int iconY =  (int) (y-(actionIcon.getHeight()-normalFontHeight) / 2 + largeTextPaint.descent());
						canvas.drawBitmap(actionIcon, x, iconY, largeTextPaint);
					}
					x += actionIcon.getWidth() + 5;
				}

				long time = tripEvent.getTime();
				// Without realtime monitoring, or in a delay mode, the planned time is shown so
				// the delay can be drawn separately.
				if (!tripEvent.isRealtimeMonitored() || displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED) time = tripEvent.getPlannedTime();
				int timeStrRightBorder = x;
				// Events with a distance show an "About" distance instead of a time.
				// timeStrRightBorder keeps the time's right edge so the delay can be right-aligned
				// under it.
				if (time != -1 && tripEvent.getDistance() == 0) {
					String timeStr = DateTimeHelper.getTimeString(time, true, getContext().getString(R.string.timeformat));
					int w = (int) largeTextPaint.measureText(timeStr);
					if (canvas != null)
						canvas.drawText(timeStr, x, y+normalFontHeight, largeTextPaint);
					x += w+5;
					timeStrRightBorder = x-5;
				}

				if (tripEvent.getAction() != null) {
					String action;
					// The ".WithLocation" text is used only when it exists and the location has a
					// name.
					final String key = "TripAction."+tripEvent.getActionName() + ".WithLocation";
					if (I18n.has(key) && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null) {
						action = I18n.get("TripAction." + tripEvent.getActionName()+".WithLocation");
					}
					else {
						action = I18n.get("TripAction." + tripEvent.getActionName());
					}

					// The first width is the space right of x on this row; the second is for
					// wrapped rows, which restart at directionIntend.
					ArrayList<String> lines = TextHelper.wrapText(action, smallTextPaint, contentWidth - (x - leftOffset), contentWidth - 20);
					for (int i1 = 0; i1 < lines.size(); i1++) {
						if (canvas != null) {
							canvas.drawText(lines.get(i1), x, y + normalFontHeight, smallTextPaint);
						}

						if (i1 < lines.size() - 1) {
							x = directionIntend;
							y += normalFontHeight;
						}
					}

					// Moves to the next row after the last wrapped line; the loop above only
					// advances between lines.
					x = directionIntend;
					y += normalFontHeight;
				}

				if (time != -1 && (displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED)) {
					// Integer division truncates toward zero: 150 s late gives +2, 30 s early
					// gives 0 and shows "+0".
					int delay = (int) ((tripEvent.getLocation().getRealTime() - tripEvent.getLocation().getPlannedTime()) / 60000);
					String delayStr;
					if (delay >= 0)
						delayStr = "+"+delay;
					else
						delayStr = ""+delay;

					// If there is no realtime information, don't display the delay
					if (delay == 0 && !tripEvent.isRealtimeMonitored()) delayStr = "";

					int delayStrWidth = (int) largeTextPaint.measureText(delayStr);
					// largeTextPaint is shared by later sections, so its color is saved here and
					// restored after the delay is drawn.
					int color = largeTextPaint.getColor();   // remember color

					// Change color if necessary
					if (displayType == TripEventDisplayType.DELAY_ONLY_COLORED) {
						// Early or on time is green, late is red.
						if (delay <= 0) {
							largeTextPaint.setColor(0xFF00AA00);
						} else if (delay > 0) {
							largeTextPaint.setColor(0xFFFF0000);
						}
					}

					if (canvas != null) canvas.drawText(delayStr, timeStrRightBorder-delayStrWidth, y+normalFontHeight, largeTextPaint);
					largeTextPaint.setColor(color);   // restore color

					// Later rows in delay mode indent past the delay column instead of starting at
					// the left text edge.
					x = timeStrRightBorder + 10;
					directionIntend = x;
				}

				// Don't show location for events where a location is always at the border
				if (tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null &&
						tripEvent.getAction() != Action.ENTER_VEHICLE) {
					ArrayList<String> lines = TextHelper.wrapText(tripEvent.getLocation().getName(), largeTextPaint, contentWidth - (x - leftOffset), contentWidth - 20);
					for (int i1 = 0; i1 < lines.size(); i1++) {
						if (canvas != null)
							canvas.drawText(lines.get(i1), x, y + normalFontHeight, largeTextPaint);
						if (i1 < lines.size() - 1) {
							x = directionIntend;
							y += normalFontHeight;
						}
					}

					x = directionIntend;
					y += normalFontHeight;
				}

				// Grows to the line icon's height so the row is tall enough for the icon; reset
				// after the first wrapped line.
				int lineHeight = normalFontHeight;
				String lineName = tripEvent.getDisplayLineName();
				if (lineName != null && lineName.length() > 0) {

					Bitmap icon = ImageHelper.getLineIcon(getContext(), tripEvent.getLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
					if (icon != null) {
						if (canvas != null) {
							int iconY =  (int) (y-(icon.getHeight()-normalFontHeight) / 2 + largeTextPaint.descent());
							canvas.drawBitmap(icon, x, iconY, smallTextPaint);
						}
						if (lineHeight < icon.getHeight()) lineHeight = icon.getHeight();
						x += icon.getWidth() + 5;
					}

					ArrayList<String> lines = TextHelper.wrapText(lineName, largeTextPaint, contentWidth - (x - leftOffset), contentWidth - 20);
					int w = 0;
					int i1;
					for (i1 = 0; i1 < lines.size(); i1++) {
						if (canvas != null)
							canvas.drawText(lines.get(i1), x, y + normalFontHeight, largeTextPaint);

						// Keeps the width of the last drawn line so the direction text continues 5
						// pixels right of it.
						w = (int)largeTextPaint.measureText(lines.get(i1));

						if (i1 < lines.size() - 1) {
							x = directionIntend;
							y += lineHeight;
							w = -5;
							lineHeight=normalFontHeight;
						}
					}

					if (tripEvent.getTowardsText() != null) {
						x += w + 5;
						// The direction starts on the same row as the end of the line name and
						// wraps from there.
						String towards = I18n.get("towards") + " " + tripEvent.getTowardsText();
						lines = TextHelper.wrapText(towards, smallTextPaint, contentWidth - (x - leftOffset), contentWidth - 20);
						for (i1 = 0; i1 < lines.size(); i1++) {
							if (canvas != null)
								canvas.drawText(lines.get(i1), x, y + normalFontHeight, smallTextPaint);
							if (i1 < lines.size() - 1) {
								x = directionIntend;
								y += normalFontHeight;
							}
						}
					}

					x = directionIntend;
					y += lineHeight;
				}

				// Unit defaults to "m", giving text such as "About 250m"; it moves to a new row if
				// it would pass contentWidth.
				if (tripEvent.getDistance() > 0) {
					String lengthUnit = AppConfig.getInstance().I18n_LengthUnit;
					if (lengthUnit == null) lengthUnit = "m";
					String dist = I18n.get("About") + " " + tripEvent.getDistance() + lengthUnit;
					int w = (int) smallTextPaint.measureText(dist);
					if (x + w > contentWidth) {
						x = directionIntend;
						y += normalFontHeight;
					}
					if (canvas != null)
						canvas.drawText(dist, x, y + normalFontHeight, smallTextPaint);
					y += normalFontHeight;
				}

				// Hint rows start at the left text edge, not at any delay indent.
				x = leftOffset;
				// Display the planned time (in smaller font) if it differs from the actual time
				if (displayType == TripEventDisplayType.STANDARD && this.tripEvent.getPlannedTime() > 0 && this.tripEvent.getTime() != this.tripEvent.getPlannedTime())
				{

					// These rows draw text at baseline y, so y advances first and icons are placed
					// with their bottom on the baseline.
					y += normalFontHeight;
					Bitmap b = ImageHelper.getBitmap(this.getContext(), "realtime_notify");
					if (canvas != null) {
						canvas.drawBitmap(b, x, y - b.getHeight(), smallTextPaint);
					}
					x += b.getWidth() + 5;
					String plannedTimeText = I18n.get("PlannedTime");
					plannedTimeText = plannedTimeText + " "
							+ DateTimeHelper.getTimeString(this.tripEvent.getPlannedTime(), this.getContext().getString(R.string.timeformat));

					// Check if line exceeds canvas - if yes, display in next line
					ArrayList<String> lines = TextHelper.wrapText(plannedTimeText, smallTextPaint, contentWidth - b.getWidth(), contentWidth);
					for (int i1 = 0; i1 < lines.size(); i1++) {
						String line = lines.get(i1);
						if (canvas != null) {
							canvas.drawText(line, x, y, smallTextPaint);
						}

						if (i1 < lines.size() - 1) {
							y += normalFontHeight;
						}
					}
					x = leftOffset;
				}

				// Add icon for hints
				ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY);

				if (notes != null && notes.size() > 0)
				{

					y += normalFontHeight;

					Bitmap b = null;
					// Icon choice falls back from a priority-specific disruption icon to the
					// generic one, then to the realtime icon.
					Note n = Note.getMostImportantNote(tripEvent.getNotes());
					if (n != null)
					{
						b = ImageHelper.getBitmap(this.getContext(), "network_disruption_"+n.getPriority().toLowerCase());
					}
					 // if we can't find a specific disruption icon for a priority, use the generic one
					if (b == null) 
					{
						b = ImageHelper.getBitmap(this.getContext(), "network_disruption");
						if (b == null)
							b = ImageHelper.getBitmap(this.getContext(), "realtime_notify");
					}
					if (canvas != null) {
						canvas.drawBitmap(b, x, y - b.getHeight(), smallTextPaint);
					}
					
					x += b.getWidth() + 5;					
					
					String hintsText = I18n.get("HintsAvailableWarning");
					// The inline header replaces the generic warning only for the first filtered
					// note.
					if (showNoteInline)
					{
						Note note = notes.get(0);
						hintsText = Html.fromHtml(note.getHeader()).toString();
					}
					
					ArrayList<String> lines = TextHelper.wrapText(hintsText, smallTextPaint, contentWidth, contentWidth);
					for (int i1 = 0; i1 < lines.size(); i1++) {
						String line = lines.get(i1);
						if (canvas != null) {
							canvas.drawText(line, x, y, smallTextPaint);
						}

						if (i1 < lines.size() - 1) {
							y += normalFontHeight;
						}
					}
					x = leftOffset;
				}

				if (tripEvent.getReports() != null && tripEvent.getReports().size() > 0) 
				{
					y += normalFontHeight;

					Bitmap b = ImageHelper.getBitmap(this.getContext(), "community_disruption");
					if (canvas != null) {
						canvas.drawBitmap(b, x, y - b.getHeight(), smallTextPaint);
					}
					
					x += b.getWidth() + 5;

					String hintsText = I18n.get("CommunityReportsAvailableWarning");
					// The most important report's description replaces the generic community
					// warning when one exists.
					Report worst = tripEvent.getMostImportantReport();
					if (worst != null)
						hintsText = worst.getViewDescription();
					
					ArrayList<String> lines = TextHelper.wrapText(hintsText, smallTextPaint, contentWidth, contentWidth);
					for (int i1 = 0; i1 < lines.size(); i1++) 
					{
						String line = lines.get(i1);
						if (canvas != null) {
							canvas.drawText(line, x, y, smallTextPaint);
						}
						if (i1 < lines.size() - 1) {
							y += normalFontHeight;
						}
					}
				}

				// Keeps rows with children at least 48 pixels high so the expander icon fits.
				if (this.getTripEvent().hasChildEvents() && y<48) {
					y = 48;
				}

				// The expander icon's bottom right corner sits at the current y and the view's
				// right edge.
				if (this.tripEvent.getChildEvents().size() > 0 && canvas != null) {
					if (this.areChildEventsShown) {
						canvas.drawBitmap(this.maximizedIcon, canvasWidth - this.maximizedIcon.getWidth(), y-this.maximizedIcon.getHeight(), null);
					}
					else {
						canvas.drawBitmap(this.minimizedIcon, canvasWidth - this.minimizedIcon.getWidth(), y-this.minimizedIcon.getHeight(), null);
					}
				}

				// Current (green) overrides approaching (orange); otherwise gray. The bar runs
				// from paddingTop+50 down to 10 above y.
				if (this.isHermesActivated) {
					if (this.approachingTripItem) {
						hermesPaint.setColor(Color.rgb(255, 128, 0));
					} else if (!this.currentTripItem) {
						hermesPaint.setColor(Color.GRAY);
					}

					if (this.currentTripItem) {
						hermesPaint.setColor(Color.GREEN);
					}

					if (canvas != null)
						canvas.drawRect(canvasWidth - 15, this.getPaddingTop() + 50, canvasWidth - 5, y - 10,
								hermesPaint);
				}

				// Bottom margin; the progress line and separator are drawn at this final y.
				y += 15;
				if (canvas != null) {
					drawProgressIndicator(canvas, y);
				}

				// The separator is omitted while children are expanded, so the parent joins its
				// child rows.
				if (canvas != null && (!areChildEventsShown || !tripEvent.hasChildEvents()))
					canvas.drawLine(this.getPaddingLeft(), y, canvasWidth - getPaddingRight(), y, smallTextPaint);
			}
			catch (Exception e)
			{
				ErrorReporter.getInstance().handleException(e);
			}
		}

		return y;		
	}


	/**
	 * Draws a gray line and circle, then overlays the progress part in darker gray, then a
	 * position marker when near.
	 */
	protected void drawProgressIndicator(Canvas canvas, int height)
	{
		/*
		 *     _     <-- x-value with space at top
		 *	  ( )
		 *     |     <-- vertical line with space at top and bottom
		 *   _ _ 
         *	( O )
         *	 ---
         *    
         */

		int normalFontHeight = (int) (-largeTextPaint.ascent() + largeTextPaint.descent());
		final int px = getPaddingLeft()+13;
		// Centre of the indicator circle, roughly on the first text row.
		final int py = getPaddingTop() + normalFontHeight-8;
		int color = 0xFFCCCCCC;

		indicatorBackPaint.setColor(color);
		if (!isFirstTripEvent())
			canvas.drawLine(px, 0, px, py, this.indicatorBackPaint);
		
		// The destination event has no line below its circle.
		if (getTripEvent().getAction() != Action.REACHED_DESTINATION)
		{
			canvas.drawLine(px, py, px, height, this.indicatorBackPaint);
		}
		
		// Top-level events get a radius 13 circle, child events a radius 9 one.
		if (getTripEvent().getParentEvent() == null)
			canvas.drawCircle(px, py, 13, this.indicatorBackPaint);
		else
			canvas.drawCircle(px, py, 9, this.indicatorBackPaint);
		
		
		if (this.progressOfTripEvent >= 0)
		{
			color = 0xFF888888;

			indicatorPaint.setColor(color);
			if (!isFirstTripEvent())
				canvas.drawLine(px, 0, px, py, indicatorPaint);
			
			if (getTripEvent().getAction() != Action.REACHED_DESTINATION)
			{
				// Example: height 120, py 30 and progress 50 give h = 45, filling half the line
				// below the circle.
				int h = (int)((height-py)/100.0 * this.progressOfTripEvent);
				canvas.drawLine(px, py, px, py+h, this.indicatorPaint);
			}
			if (getTripEvent().getParentEvent() == null)
				canvas.drawCircle(px, py, 13, this.indicatorPaint);
			else
				canvas.drawCircle(px, py, 9, this.indicatorPaint);
		}
		
		// Draws the current-position marker, rotated 180 degrees and centred on the circle, when
		// the current Odv is within 100 units of this event's location.
		if (this.tripEvent.hasLocationInformation())
		{
			Odv current = GlobalDataManager.getInstance().getCurrentOdv();
			if (current.hasValidCoordinates())
			{
				if (current.distanceTo(tripEvent.getLocation()) < 100)
				{
					Bitmap bitmap = ImageHelper.getBitmap(this.getContext(), "current_position");
					Matrix m = new Matrix();
					m.setRotate(180, bitmap.getWidth()/2, bitmap.getHeight()/2);
					m.postTranslate(px - bitmap.getWidth()/2, py - bitmap.getHeight()/2);
					canvas.drawBitmap(bitmap, m, null);
				}
			}
		}
	}

	public Bitmap getActionIcon() {
		return actionIcon;
	}

	public int getProgressOfTripEvent() {
		return progressOfTripEvent;
	}


	public TripEvent getTripEvent() {
		return tripEvent;
	}

	public boolean hasTurnInstructions()
	{
		return hasTurnInstructions;
	}

	/**
	 * Builds the text and indicator paints and reads the display type from AppConfig.
	 */
	protected void init()
	{
		largeTextPaint = new Paint();
		largeTextPaint.setAntiAlias(true);
		largeTextPaint.setColor(colorBold);
		largeTextPaint.setTextSize(fontSizeBold);
		largeTextPaint.setTextAlign(Paint.Align.LEFT);

		smallTextPaint = new Paint();
		smallTextPaint.setAntiAlias(true);
		smallTextPaint.setColor(colorDiscreet);
		smallTextPaint.setTextSize(fontSizeDiscreet);

		indicatorBackPaint = new Paint();
		indicatorBackPaint.setAntiAlias(true);
		indicatorBackPaint.setColor(0xFFCCCCCC);
		indicatorBackPaint.setStrokeWidth(10);

		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(0xFF888888);
		indicatorPaint.setStrokeWidth(10);

		String displayType = AppConfig.getInstance().TripEvents_DisplayType;
		if (displayType == null || displayType.equals("Standard"))
			this.displayType = TripEventDisplayType.STANDARD;
		else if (displayType.equals("DelayOnly"))
			this.displayType = TripEventDisplayType.DELAY_ONLY;
		else if (displayType.equals("DelayOnlyWithColor"))
			this.displayType = TripEventDisplayType.DELAY_ONLY_COLORED;
	}
	
	public boolean isFirstTripEvent()
	{
		return isFirstTripEvent;
	}

	public boolean isHermesActivated() {
		return isHermesActivated;
	}

	/**
	 * EXACTLY uses the given size; otherwise a measuring pass of drawEvent at the given width
	 * decides the height, capped for AT_MOST.
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// Measure Height
		this.ascent = (int) largeTextPaint.ascent();
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = drawEvent(null, width);
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	/**
	 * Without an exact width, the width of "abcdefgh" plus padding is used.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		// Decode the measurement specifications.
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = (int) largeTextPaint.measureText("abcdefgh") + getPaddingLeft() + getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		try {
			// The clip bounds' right edge is used as the width for layout inside drawEvent.
			int canvasWidth = canvas.getClipBounds().right;
			drawEvent(canvas, canvasWidth);
		} catch (Exception ex) {
			Log.e("TripView","Exception while drawing: " + ex.toString());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measured width is passed to the height pass so text wraps as it will when drawn.
		final int w, h;

		try {
			w = measureWidth(widthMeasureSpec);
			h = measureHeight(heightMeasureSpec, w);
			setMeasuredDimension(w, h);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setActionIcon(Bitmap actionIcon) {
		this.actionIcon = actionIcon;
	}

	/**
	 * postInvalidate lets this be called from any thread and redraws the bar color.
	 */
	public void setApproachingTripItem(boolean b) {
		this.approachingTripItem = b;
		this.postInvalidate();
	}
	
	/**
	 * No redraw is requested here, so the expander icon and separator change on the next draw.
	 */
	public void setChildEventsShown(boolean b) {
		this.areChildEventsShown = b;
	}

	public void setCurrentTripItem(boolean b) {
		this.currentTripItem = b;
		this.postInvalidate();
	}

	public void setDistanceAvailable(boolean newState) {
	}

	public void setHermesActivated(boolean isHermesActivated) {
		this.isHermesActivated = isHermesActivated;
	}

	public void setIsFirstTripEvent(boolean isFirstTripEvent)
	{
		this.isFirstTripEvent = isFirstTripEvent;
	}

	public void setProgressOfTripEvent(int progressOfTripEvent) {
		this.progressOfTripEvent = progressOfTripEvent;
		this.postInvalidate();
	}

	/**
	 * Also decides showNoteInline and requests layout because the height depends on the event's
	 * content.
	 */
	public void setTripEvent(TripEvent tripEvent) {
		this.tripEvent = tripEvent;
		
		showNoteInline = false;
		// Inline only when exactly one filtered note exists, its header wraps to at most 3 lines
		// at 700 pixels, and its text adds nothing beyond the header.
		ArrayList<Note> notes = Note.getNotes(this.tripEvent.getNotes(),Note.MINIMUM_ALERT_PRIORITY);
		if (notes != null && notes.size() == 1)
		{
			Note note = notes.get(0);
			String hintsText = Html.fromHtml(note.getHeader()).toString();
			ArrayList<String> lines = TextHelper.wrapText(hintsText, smallTextPaint, 700);
			if (lines.size() <= 3 && (note.getText() == null || note.getText().equals(note.getHeader())))
				showNoteInline = true;
		}
		this.requestLayout();
	}

	public boolean isShowNoteInline() {
		return showNoteInline;
	}
}
