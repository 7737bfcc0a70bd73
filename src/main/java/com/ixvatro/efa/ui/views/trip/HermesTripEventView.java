/*
 * Lays out one trip event row on a canvas and returns its total height in pixels. The row holds an
 * optional action icon, a time or walking distance, the action name, the location name, the line
 * icon with line name and direction text, planned-time and note hints, a coloured status bar and a
 * divider. Every drawing call is guarded by canvas != null while x and y still advance, so passing
 * a null canvas measures the row height without drawing anything. The only layout state is the x
 * cursor, reset to standardLeft after each block, and the y cursor, which each block moves down by
 * one or more rows. Paints, icons and the state flags it reads are inherited from TripEventView.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class HermesTripEventView extends TripEventView {

  public HermesTripEventView(Context context, int defStyle) {
    super(context, defStyle);
  }

  @Override
  protected int drawEvent(Canvas canvas, int canvasWidth) {
    int y = 0;
    if (tripEvent == null)
      return y;
    int x = getPaddingLeft();
    // Turn instructions are indented 15 pixels. standardLeft keeps this indent as the start of
    // each new block, while wrapped continuation lines restart at the unindented left padding.
    if (tripEvent.isTurnInstruction())
      x += 15;
    int standardLeft = x;
    y = getPaddingTop();

    try {
      // The row height adds the inherited ascent value, negated because ascent lies above the
      // baseline, to the large paint's descent. Text baselines are then drawn at y + fontHeight.
      int fontHeight = (int)(-ascent + largeTextPaint.descent());
      
      if (tripEvent.getLocation() != null && !hasTurnInstructions) {
        if (canvas != null) {
          Bitmap ind = ImageHelper.getBitmap(getContext(), "map_indicator");
          // With the status feature active, the icon moves 20 pixels further left, which clears
          // the status bar drawn between canvasWidth - 10 and canvasWidth - 5 further down.
          if (isHermesActivated) {
            canvas.drawBitmap(ind, canvasWidth - ind.getWidth() - 20, ind.getHeight() + y, null);
          }
          else {
            canvas.drawBitmap(ind, canvasWidth - ind.getWidth(), ind.getHeight() + y, null);
          }
        }
      }

      if (hasTurnInstructions) {
        if (canvas != null) {
          Bitmap bitmap = null;
          // The toggle icon follows the current state: the hide icon while child events are shown,
          // the show icon while they are collapsed.
          if (areChildEventsShown) {
            bitmap = ImageHelper.getBitmap(getContext(), "turninstructions_hide");
          }
          else {
            bitmap = ImageHelper.getBitmap(getContext(), "turninstructions_show");
          }
          if (bitmap != null) {
            if (isHermesActivated) {
              canvas.drawBitmap(bitmap, canvasWidth - bitmap.getWidth() - 20, bitmap.getHeight() + y, null);
            }
            else {
              canvas.drawBitmap(bitmap, canvasWidth - bitmap.getWidth(), bitmap.getHeight() + y, null);
            }
          }
        }
      }

      if (actionIcon != null) {
        if (canvas != null)
          canvas.drawBitmap(actionIcon, x, y, largeTextPaint);
        x += actionIcon.getWidth() + 5;
      }

      // A known time (not -1) is shown for non-walk events. Walks show their distance instead, but
      // only when it is positive and the status feature is active; a distance of 120 reads 120m in
      // the large paint.
      if (tripEvent.getTime() != -1 && !tripEvent.isWalk()) {
        int minWidth = (int)smallTextPaint.measureText(atTimeString);

        if (canvas != null)
          canvas.drawText(atTimeString, x, y + fontHeight, smallTextPaint);
        x += minWidth + 5;

        String locationTime = DateTimeHelper.getTimeString(tripEvent.getTime(), true,getContext().getString(R.string.timeformat));
        minWidth = (int)largeTextPaint.measureText(locationTime);

        if (canvas != null)
          canvas.drawText(locationTime, x, y + fontHeight, largeTextPaint);
        x += minWidth + 5;

      }
      else if(tripEvent.getDistance()>0 && tripEvent.isWalk() && isHermesActivated) {
    	  int minWidth = (int)smallTextPaint.measureText(atDistanceString);

          if (canvas != null)
            canvas.drawText(atDistanceString, x, y + fontHeight, smallTextPaint);
          x += minWidth + 5;

          String distance = ""+tripEvent.getDistance();
    	  distance += "m";
          minWidth = (int)largeTextPaint.measureText(distance);

          if (canvas != null)
            canvas.drawText(distance, x, y + fontHeight, largeTextPaint);
          x += minWidth + 5;
    	  
      }

      if (tripEvent.getAction() != null) {
        String actionName = I18n.get("TripAction." + tripEvent.getActionName());

        // For a turn instruction with no location text, the last word of the translated action
        // name is dropped, so a three-word name A B C becomes A B. A one-word name becomes empty.
        if (tripEvent.getLocationText().length() == 0 && tripEvent.isTurnInstruction()) {
          String[] items = actionName.split(" ");
          if (items.length > 0) {
            
            actionName = "";
            for (int i = 0; i < items.length - 1; i++) {
              actionName += items[i] + " ";
            }
          }
          actionName = actionName.trim();
        }
        // The first line fits into the width left of x. Each further line restarts at the left
        // padding one row lower.
        ArrayList<String> lines = TextHelper.wrapText(actionName, smallTextPaint, canvasWidth - x, canvasWidth - 20);
        for (int i = 0; i < lines.size(); i++) {
          if (canvas != null)
            canvas.drawText(lines.get(i), x, y + fontHeight, smallTextPaint);
          if (i < lines.size() - 1) {
            x = getPaddingLeft();
            y += fontHeight;
          }
        }
        // After the block, the cursor returns to standardLeft and moves down one row, so the next
        // block starts on a fresh line.
        x = standardLeft;
        y += fontHeight;
      }

      // ENTER_VEHICLE and WALK_PT events show no location name.
      if (tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null && tripEvent.getAction() != TripEvent.Action.ENTER_VEHICLE
          && tripEvent.getAction() != TripEvent.Action.WALK_PT) {
        ArrayList<String> lines = TextHelper.wrapText(tripEvent.getLocation().getName(), largeTextPaint, canvasWidth - x, canvasWidth - 20);
        for (int i = 0; i < lines.size(); i++) {
          if (canvas != null)
            canvas.drawText(lines.get(i), x, y + fontHeight, largeTextPaint);
          if (i < lines.size() - 1) {
            x = getPaddingLeft();
            y += fontHeight;
          }
        }
        x = standardLeft;
        y += fontHeight;
      }

      // A row holding a line icon is as tall as the larger of the font height and the icon height.
      int additionalYIncrement = fontHeight;
      if (tripEvent.getLongLineName() != null && tripEvent.getLongLineName().length() > 0) {
        Bitmap motIcon = ImageHelper.getLineIcon(getContext(), tripEvent.getLongLineName(), tripEvent.getLineIDFields(0), tripEvent.getMot());
        if (motIcon != null) {
          if (canvas != null) {
            // Centres the icon on the text row. For an icon 40 pixels high and a font height of 30
            // the offset is 5, so the icon top sits 5 pixels above y, then shifted down by the
            // descent.
            int lineNameOffset = (motIcon.getHeight() - fontHeight) / 2;
            int iconY = (int) (y - lineNameOffset + largeTextPaint.descent());
            canvas.drawBitmap(motIcon, x, iconY, smallTextPaint);
          }
          if (additionalYIncrement < motIcon.getHeight())
            additionalYIncrement = motIcon.getHeight();
          x += motIcon.getWidth() + 5;
        }

        ArrayList<String> lines = TextHelper.wrapText(tripEvent.getLongLineName(), largeTextPaint, canvasWidth - x, canvasWidth - 20);
        int minWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
          if (canvas != null)
            canvas.drawText(lines.get(i), x, y + fontHeight, largeTextPaint);
          minWidth = (int) largeTextPaint.measureText(lines.get(i));
          if (i < lines.size() - 1) {
            x = getPaddingLeft();
            // Only the first wrap uses the icon-sized step. Later wraps, and the final advance
            // after the block, fall back to fontHeight.
            y += additionalYIncrement;
            minWidth = -5;
            additionalYIncrement = fontHeight;
          }
        }

        if (tripEvent.getTowardsText() != null) {
          // The direction text continues on the same row, 5 pixels after the last line of the line
          // name.
          x += minWidth + 5;
          lines = TextHelper.wrapText(tripEvent.getTowardsText(), smallTextPaint, canvasWidth - x, canvasWidth - 20);
          for (int i = 0; i < lines.size(); i++) {
            if (canvas != null)
              canvas.drawText(lines.get(i), x, y + fontHeight, smallTextPaint);
            if (i < lines.size() - 1) {
              x = getPaddingLeft();
              y += fontHeight;
            }
          }
        }
        x = standardLeft;
        y += additionalYIncrement;
      }

      // This block is shown only when a planned time exists and differs from the current time. y
      // moves down first because this block puts the icon bottom and the text baseline at y
      // itself, rather than at y + fontHeight.
      if (tripEvent.getPlannedTime() > 0 && tripEvent.getTime() != tripEvent.getPlannedTime()) {
        y += fontHeight;
        Bitmap b = ImageHelper.getBitmap(getContext(), "realtime_notify");
        if (canvas != null)
          canvas.drawBitmap(b, x, y - b.getHeight(), smallTextPaint);

        x += b.getWidth() + 5;

        String warningText = I18n.get("PlannedTime");
        String time = DateTimeHelper.getTimeString(tripEvent.getPlannedTime(), getContext().getString(R.string.timeformat));
        warningText += " " + time;

        ArrayList<String> lines = TextHelper.wrapText(warningText, smallTextPaint, canvasWidth - x - 20, canvasWidth - x - 20);
        for (int i = 0; i < lines.size(); i++) {
          String line = lines.get(i);
          if (canvas != null)
            canvas.drawText(line, x, y, smallTextPaint);
          if (i < lines.size() - 1)
            y += fontHeight;
        }
        x = standardLeft;
      }

      if (tripEvent.getNotes() != null && tripEvent.getNotes().size() > 0) {
        y += fontHeight;
        Bitmap b = ImageHelper.getBitmap(getContext(), "realtime_notify");
        if (canvas != null)
          canvas.drawBitmap(b, x, y - b.getHeight(), smallTextPaint);

        x += b.getWidth() + 5;

        String warningText = I18n.get("HintsAvailableWarning");
        // A single note whose header wraps into at most two lines is shown directly. Otherwise the
        // generic hints warning is shown.
        if (tripEvent.getNotes().size() == 1) {
          Note note = tripEvent.getNotes().get(0);
          ArrayList<String> temp = TextHelper.wrapText(note.getHeader(), smallTextPaint, canvasWidth - x - 20, canvasWidth - x - 20);
          if (temp.size() <= 2)
            warningText = note.getHeader();
        }
        ArrayList<String> lines = TextHelper.wrapText(warningText, smallTextPaint, canvasWidth - x - 20, canvasWidth - x - 20);
        for (int i = 0; i < lines.size(); i++) {
          String line = lines.get(i);
          if (canvas != null)
            canvas.drawText(line, x, y, smallTextPaint);
          if (i < lines.size() - 1)
            y += fontHeight;
        }

      }

      // The status bar appears when the feature is active and either of two cases holds: the event
      // is flagged and has no child events, or it has child events that are collapsed.
      if ((isHermesActivated && tripEvent.isHermesEvent() && !hasTurnInstructions) || (isHermesActivated && hasTurnInstructions && !areChildEventsShown)) {
        if (approachingTripItem)
          hermesPaint.setColor(Color.rgb(255, 128, 0));
        else if (!currentTripItem)
          hermesPaint.setColor(Color.GRAY);

        // This runs after the other choices, so the current item is always green. Otherwise
        // approaching items are orange and all others are gray.
        if (currentTripItem)
          hermesPaint.setColor(Color.GREEN);

        // The bar runs from 10 pixels below the top padding down to the current y, so it spans all
        // the content drawn above.
        if (canvas != null)
          canvas.drawRect(canvasWidth - 10, getPaddingTop() + 10, canvasWidth - 5, y, hermesPaint);
      }

      // A 15 pixel gap comes before the divider. Plain events always get a divider. Turn
      // instructions and events with children get one only on WALK_ARRIVE, or on WALK when the
      // children are collapsed.
      y += 15;
      if (canvas != null) {
        if (!tripEvent.isTurnInstruction() && !hasTurnInstructions)
          canvas.drawLine(getPaddingLeft(), y, canvasWidth - getPaddingRight(), y, smallTextPaint);
        else {
          if (tripEvent.getAction().equals(TripEvent.Action.WALK_ARRIVE))
            canvas.drawLine(getPaddingLeft(), y, canvasWidth - getPaddingRight(), y, smallTextPaint);
          else if (tripEvent.getAction().equals(TripEvent.Action.WALK)) {
            if (areChildEventsShown() == false)
              canvas.drawLine(getPaddingLeft(), y, canvasWidth - getPaddingRight(), y, smallTextPaint);
          }
        }
      }
      // The 2 pixels below the divider count towards the returned height.
      y += 2;

    }
    catch (Exception e) {
      // Any failure is reported, and the height reached so far is still returned.
      ErrorReporter.getInstance().handleException(e);
    }
    return y;
  }

}
