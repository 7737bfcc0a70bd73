/*
 * Draws a compact trip event row: an optional action icon, then wrapped small text joining the
 * time, a padded delay and the location name, followed by an optional status bar, a progress
 * indicator and a divider. Drawing is skipped for a null canvas while the returned height is still
 * computed, the same way as in the other event views.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class PlainTextTripEventView extends TripEventView {

  public PlainTextTripEventView(Context context, int defStyle) {
    super(context, defStyle);
  }

  @Override
  protected int drawEvent(Canvas canvas, int canvasWidth) {
    int y = 0;
    if (tripEvent == null)
      return y;
    // Content is indented 40 pixels. The usable width also leaves 35 pixels free at the right
    // edge, where the status bar is drawn.
    int leftOffset = getPaddingLeft() + 40;
    int rightOffset = 0;
    int x = leftOffset;
    y = getPaddingTop();
    int availableWidth = canvasWidth - leftOffset - getPaddingRight() - 35;

    try {
      String text = "";
      int fontHeight = (int)(-largeTextPaint.ascent() + largeTextPaint.descent());
      int pixelHeight = (int)(-smallTextPaint.ascent() + smallTextPaint.descent());

      if (actionIcon != null) {
        if (canvas != null)
          canvas.drawBitmap(actionIcon, x, y, largeTextPaint);
        x += actionIcon.getWidth() + 5;
      }

      y += fontHeight;
      long time = tripEvent.getTime();
      // Delay-only display types print the planned time and show the delay separately. A missing
      // current time (-1) also falls back to the planned time.
      if (displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED || time == -1)
        time = tripEvent.getPlannedTime();

      // Events with a distance show no time.
      if (time != -1 && tripEvent.getDistance() == 0) {
        String locationTime = DateTimeHelper.getTimeString(time, true,getContext().getString(R.string.timeformat));

        String delay = "";
        if (tripEvent.isRealtimeMonitored()) {
          if (displayType == TripEventDisplayType.DELAY_ONLY || displayType == TripEventDisplayType.DELAY_ONLY_COLORED) {
            // The delay is in whole minutes. A current time 180000 ms after the planned one gives
            // +3, and an early one gives a negative number with its own sign.
            long delayTime = (tripEvent.getTime() - tripEvent.getPlannedTime()) / 1000 / 60;
            if (delayTime < 0)
              delay = "" + delayTime;
            else
              delay = "+" + delayTime;
          }
        }
        // Padding to four characters keeps the location names aligned. Without a delay, four
        // spaces are added.
        while (delay.length() < 4)
          delay = " " + delay;
        locationTime += delay;
        text += locationTime + " ";
      }

      if (tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null && tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE) {
        text += tripEvent.getLocation().getName();
      }

      ArrayList<String> lines = TextHelper.wrapText(text, smallTextPaint, availableWidth - (x - leftOffset) - rightOffset, availableWidth - 20
          - rightOffset);
      for (int i = 0; i < lines.size(); i++) {
        if (canvas != null)
          canvas.drawText(lines.get(i), x, y, smallTextPaint);
        if (i < lines.size() - 1) {
          x = leftOffset;
          y += pixelHeight;
        }
      }

      if (isHermesActivated) {
        if (approachingTripItem)
          hermesPaint.setColor(Color.rgb(255, 128, 0));
        else if (!currentTripItem)
          hermesPaint.setColor(Color.GRAY);

        if (currentTripItem)
          hermesPaint.setColor(Color.GREEN);

        // The bar spans from 50 pixels below the top padding to 10 pixels above the last baseline.
        if (canvas != null)
          canvas.drawRect(canvasWidth - 15, getPaddingTop() + 50, canvasWidth - 5, y - 10, hermesPaint);
      }

      y += pixelHeight;
      if (canvas != null) {
        drawProgressIndicator(canvas, y);
      }
      // Only top-level events whose children are collapsed get a divider.
      if (canvas != null && areChildEventsShown == false && getTripEvent().getParentEvent() == null) {
        canvas.drawLine(getPaddingLeft(), y, canvasWidth - getPaddingRight(), y, smallTextPaint);
      }

    }
    catch (Exception e) {
      ErrorReporter.getInstance().handleException(e);
    }
    return y;
  }

}
