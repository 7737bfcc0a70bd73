/*
 * Shows a trip summary from an inflated layout: an optional date, departure and arrival times with
 * delays, the duration, one icon per line used, a hint entry and the fare. init inflates the
 * layout and caches each child view, and setTrip stores the trip and fills those views through
 * refreshView. Each cached view is null when the layout lacks its id, and refreshView then skips
 * that part. The display type is read from AppConfig only once, in init.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.FlowLayout;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;
import com.ixvatro.efa.ui.views.ImageWithNameView;

public class ResourceBasedTripView extends FrameLayout {

  private String displayType;
  private TextView date;
  private TextView departureTime;
  private TextView departureDelay;
  private TextView arrivalTime;
  private TextView arrivalDelay;
  private TextView duration;
  private FlowLayout lineList;
  private LinearLayout additionalInfos;
  private TextView ticketInfo;
  private Trip trip = null;

  public ResourceBasedTripView(Context context) {
    super(context);
    lineList = null;
    init(R.layout.trip_view);
  }

  public ResourceBasedTripView(Context context, AttributeSet attrs) {
    super(context, attrs);
    lineList = null;
    init(R.layout.trip_view);
  }

  public ResourceBasedTripView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    lineList = null;
    init(R.layout.trip_view);
  }

  public Trip getTrip() {
    return trip;
  }

  private void refreshView() {
    if (trip != null) {

      if (date != null) {
        // The requested time comes from the global DateTime value, falling back to now when it is
        // missing or not positive. The date row is shown only when the trip departs on a different
        // date than the requested one.
        Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
        if (requestedTime == null || requestedTime <= 0)
          requestedTime = System.currentTimeMillis();
        String requestedDate = DateTimeHelper.getDateString(requestedTime, getContext().getString(R.string.dateformat), false);
        String tripDate = DateTimeHelper.getDateString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.dateformat),
            false);
        if (!requestedDate.equals(tripDate)) {
          date.setVisibility(View.VISIBLE);
          date.setText(tripDate);
        }
        else
          date.setVisibility(View.GONE);
      }

      if (departureTime != null) {
        String time = DateTimeHelper.getTimeString(trip.getRealtimeDepartureStamp(), getContext().getString(R.string.timeformat));
        // Display types starting with DelayOnly show planned times, with the delay shown beside
        // them.
        if (displayType != null && displayType.startsWith("DelayOnly")) {
          time = DateTimeHelper.getTimeString(trip.getPlannedDepartureStamp(), getContext().getString(R.string.timeformat));
        }
        departureTime.setText(time);
      }

      if (departureDelay != null) {
        PartialTrip first = trip.getPartialTrip(0);
        if (first.isRealtimeMonitored()) {
          // The departure delay is in whole minutes, taken from the origin. A delay of zero shows
          // +0; zero or negative delays are green and positive ones are red.
          int delay = (int) ((trip.getOrigin().getRealTime() - trip.getOrigin().getPlannedTime()) / 1000 / 60);
          String delayStr;
          if (delay >= 0)
            delayStr = "+" + delay;
          else
            delayStr = delay + "";

          int color;
          if (delay <= 0)
            color = Color.rgb(0, 170, 0);
          else
            color = Color.RED;
          departureDelay.setTextColor(color);
          departureDelay.setText(delayStr);
        }
        else {
          departureDelay.setText("");
        }
      }

      if (arrivalTime != null) {
        String time = DateTimeHelper.getTimeString(trip.getRealtimeArrivalStamp(), getContext().getString(R.string.timeformat));
        if (displayType != null && displayType.startsWith("DelayOnly")) {
          time = DateTimeHelper.getTimeString(trip.getPlannedArrivalStamp(), getContext().getString(R.string.timeformat));
        }
        arrivalTime.setText(time);
      }

      if (arrivalDelay != null) {
        // The last partial trip decides whether the arrival is monitored.
        PartialTrip last = trip.getPartialTrip(trip.getPartialTripCount() - 1);
        if (last.isRealtimeMonitored()) {
          int delay = (int) ((trip.getDestination().getRealTime() - trip.getDestination().getPlannedTime()) / 1000 / 60);
          String delayStr;
          if (delay >= 0)
            delayStr = "+" + delay;
          else
            delayStr = delay + "";
          int color;
          if (delay <= 0)
            color = Color.rgb(0, 170, 0);
          else
            color = Color.RED;
          arrivalDelay.setTextColor(color);
          arrivalDelay.setText(delayStr);
        }
        else {
          arrivalDelay.setText("");
        }
      }

      if (duration != null) {
        // The duration uses the real-time departure and arrival stamps.
        String durationString = DateTimeHelper.getDurationString(trip.getRealtimeDepartureStamp(), trip.getRealtimeArrivalStamp(), false);
        duration.setText("(" + durationString + ")");
      }

      if (lineList != null) {
        // The list is cleared before rebuilding, so repeated setTrip calls do not stack icons.
        lineList.removeAllViews();
        for (PartialTrip pt : trip.getPartialTrips()) {
          // Partial trips with a mode value from 96 to 99 get no icon.
          if (pt.getMot() >= 96 && pt.getMot() <= 99)
            continue;

          String lineName = "";
          if (pt.getLineName() != null) {
            // Labels are cut to at most MAX_MOT_DESCRIPTION_LENGTH characters. The icon lookup
            // still receives the full line name.
            if (pt.getLineName().length() < TripView.MAX_MOT_DESCRIPTION_LENGTH) {
              lineName = pt.getLineName();
            }
            else {
              lineName = pt.getLineName().substring(0, TripView.MAX_MOT_DESCRIPTION_LENGTH);
            }
          }
          ImageWithNameView lv = new ImageWithNameView(getContext());
          lv.setLine(ImageHelper.getLineIcon(getContext(), pt.getLineName(), pt.getLineIDFields(0), pt.getMot()), lineName);
          lineList.addView(lv);
        }
      }

      if (additionalInfos != null) {
        additionalInfos.removeAllViews();
        boolean hideNotifications = AppConfig.getInstance().TripOverview_HideNotifications;
        // At most one hint entry is added, and none when notifications are hidden in the
        // configuration.
        if (!hideNotifications && (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports())) {
          Bitmap b = null;
          Note n = trip.getMostImportantNote();
          // The icon is chosen by the lowercased priority of the most important note. If that
          // lookup returns null, it falls back to the general disruption icon and then to
          // realtime_notify.
          if(n != null && n.getPriority() != null) {
        	  b = ImageHelper.getBitmap(getContext(), "network_disruption_"+n.getPriority().toLowerCase());
          }
          if(b == null) {
        	  b = ImageHelper.getBitmap(getContext(), "network_disruption");
              if (b == null)
                  b = ImageHelper.getBitmap(getContext(), "realtime_notify");
          }
          String hintsAvailableText = I18n.get("HintsAvailableWarning");
          ImageWithNameView iv = new ImageWithNameView(getContext());
          iv.setLine(b, hintsAvailableText);
          additionalInfos.addView(iv);
        }
      }

      if (ticketInfo != null) {
        // Only the first ticket is shown. A negative fare, or no ticket at all, leaves the text
        // empty.
        Ticket t = trip.getTickets().size() > 0 ? trip.getTickets().get(0) : null;
        if (t != null && t.getFare() >= 0) {
          ticketInfo.setText(t.getFormattedFare());
        }
        else {
          ticketInfo.setText("");
        }
      }
    }

    // Layout is requested even when no trip is set.
    requestLayout();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // A translucent gray background marks the view while it is pressed, and any other action
    // clears it. The event then goes on to the default handling.
    if (event.getAction() == 0 || event.getAction() == 2) {
      // MotionEvent.ACTION_DOWN or ACTION_MOVE
      this.setBackgroundColor(0x44888888);
    }
    else {
      this.setBackgroundColor(0x00000000);
    }
    postInvalidate();
    return super.onTouchEvent(event);
  }

  /**
   * init is public, so another layout can be used. The old content is removed first, and the child
   * views are looked up again in the new layout.
   */
  public void init(int layoutID) {
    displayType = AppConfig.getInstance().Trips_DisplayType;
    removeAllViews();
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View v = inflater.inflate(layoutID, null);
    addView(v);

    date = (TextView) v.findViewById(R.id.trip_view_date);
    departureTime = (TextView) v.findViewById(R.id.trip_view_departure_time);
    departureDelay = (TextView) v.findViewById(R.id.trip_view_departure_delay);
    arrivalTime = (TextView) v.findViewById(R.id.trip_view_arrival_time);
    arrivalDelay = (TextView) v.findViewById(R.id.trip_view_arrival_delay);
    duration = (TextView) v.findViewById(R.id.trip_view_duration);
    lineList = (FlowLayout) v.findViewById(R.id.trip_view_lines_group);
    additionalInfos = (LinearLayout) v.findViewById(R.id.trip_view_additional_infos_group);
    ticketInfo = (TextView) v.findViewById(R.id.trip_view_ticket);

  }

  public void setTrip(Trip trip) {
    // The view updates at once. Passing null keeps the previous content, because refreshView skips
    // everything for a null trip.
    this.trip = trip;
    refreshView();
  }

}
