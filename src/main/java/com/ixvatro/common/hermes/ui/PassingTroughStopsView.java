/*
 * Draws a horizontal stripe with one chevron marker per stop in the order they were added. Above
 * each marker the stop name is drawn rotated upward, and below it the whole minutes until that
 * stop. Names are shortened until their rotated extent fits the space left, and once the row is
 * mostly used and names are being cut hard, drawing ends with a "+N more" label and a large
 * marker. Stops come from addStop and removeStop, and updateMinutes only schedules a redraw, since
 * onDraw reads the clock itself.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.hermes.HermesTripEvent;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.ui.UIHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This view is responsible for showing the stops to pass through in vehicle.
 */
public class PassingTroughStopsView extends View
{
    /**
     * Degrees the stop names are turned counterclockwise from horizontal.
     */
    private static int ROTATION_ANGLE = 60;
    /**
     * Marker height in pixels; markers are centred half of this below the stripe top.
     */
    private static int STRIPE_HEIGHT = 16;

    /**
     * Stops in drawing order; the synchronized wrapper guards single add, remove and get calls.
     */
    private List<HermesTripEvent> stops = Collections.synchronizedList(new ArrayList<HermesTripEvent>());

    private int stripeColor = Color.parseColor("#DD333333");
    private int backgroundColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int exitStopTextColor = Color.DKGRAY;

    private Paint paint = new Paint();

    public PassingTroughStopsView(Context context)
    {
        super(context);
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PassingTroughStopsView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    protected void init()
    {
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        // The text size is given in dp and converted to pixels, so it scales with screen density.
        paint.setTextSize(UIHelper.convertDpToPixel(13, getContext()));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        long now = System.currentTimeMillis();

        // get text bounds for default text height
        Rect bounds = new Rect();
        final String singleDigit = "1";
        // The height of the digit "1" is used as the single line height for all layout below.
        paint.getTextBounds(singleDigit, 0, singleDigit.length(), bounds);
        int textHeight = bounds.height();

        int minX = getPaddingLeft();
        int maxY = getHeight() - getPaddingBottom() - textHeight;

        // Layout from the bottom up: the minute labels sit near maxY, the 15 px stripe sits above
        // them, and the rotated names start half a line above the stripe.
        int stripeY = maxY - textHeight / 2 - 15;
        final int stripeHeight = 15;

        int stopY = stripeY - textHeight / 2;

        int maxX = this.getWidth() - getPaddingLeft() - getPaddingRight();

        paint.setColor(stripeColor);
        canvas.drawRect(new Rect(minX, stripeY, maxX, stripeY + stripeHeight), paint);

        // add space for first vertex which is drawn outside of stripe
        int currentX = minX + textHeight;

        for (int i = 0; i < stops.size(); i++)
        {
            HermesTripEvent stop = stops.get(i);

            // prepare stop string
            String stopString = stop.getTripEvent().getLocationText();

            // start crazy-time for correct stop text rotation
            String rotationalDependentStopString = stop.getTripEvent().getLocationText();

            if (TripEvent.Action.EXIT_VEHICLE == stop.getTripEvent().getAction())
            {
                stopString = "\u27a5 " + stopString;
                // The measured copy has no space after the arrow, so it is one character shorter
                // than the drawn label used in the length check below.
                rotationalDependentStopString = "\u27a5" + rotationalDependentStopString;
            }

            // shorten stop string while any rotational dependent dimension is too wide
            while (true)
            {
                // Every pass swaps the last four characters for "...", so the text shrinks by one
                // character. For example, "Central Station" (15 characters) becomes "Central
                // Sta..." (14). Anything under four characters is shown as "..." alone.
                if (rotationalDependentStopString.length() < 4)
                {
                    rotationalDependentStopString = "...";
                    break;
                }

                boolean widthOK, heightOK;

                double upperBound = stopY - getPaddingBottom() - getPaddingTop() - textHeight;
                // Rotated by 60°, a width w rises about 0.866·w and runs 0.5·w. For example, a 200
                // px name needs more than 173 px of height and 100 px of width left.
                heightOK = Math.sin(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(rotationalDependentStopString) < upperBound;

                upperBound = maxX - currentX - textHeight;

                widthOK = Math.cos(Math.toRadians(ROTATION_ANGLE)) * paint.measureText(rotationalDependentStopString) < upperBound;

                if (heightOK && widthOK)
                {
                    break;
                }
                else
                {
                    rotationalDependentStopString = rotationalDependentStopString.substring(0, rotationalDependentStopString.length() - 4) + "...";
                }
            }
            // end crazy-time for correct stop text rotation

            int textColor = this.textColor;
            if (TripEvent.Action.EXIT_VEHICLE == stop.getTripEvent().getAction())
            {
                textColor = this.exitStopTextColor;
            }

            // do not draw if it will overlap, instead show number of remaining stops
            if (currentX > 0.6 * maxX && rotationalDependentStopString.length() <= 0.8 * stopString.length())
            {
                // show total number of remaining stops info
                String txt = "+" + (stops.size() - i) + " " + getContext().getString(R.string.more);

                drawRotatedText(txt, canvas, currentX, stopY, textColor);

                int x = currentX;
                x += STRIPE_HEIGHT / 2;
                int y = stripeY;
                y += STRIPE_HEIGHT / 2;

                drawStopMarker(x, y, true, canvas);

                break;
            }
            else
            {
                // draw/rotate and align text on the center vertices x-coordinate
                drawRotatedText(rotationalDependentStopString, canvas, currentX + textHeight / 2, stopY, textColor);

                long minutes = minutes(now, stop.getTripEvent().getTime());
                String minutesString = String.valueOf(minutes);
                // The color set by drawRotatedText is still on the paint, so the minute label
                // takes the stop's text color.
                canvas.drawText(minutesString, currentX, maxY + 14, paint);

                int x = currentX;
                x += STRIPE_HEIGHT / 2;
                int y = stripeY;
                y += STRIPE_HEIGHT / 2;

                drawStopMarker(x, y, false, canvas);

                // Each drawn stop advances the row by a fixed 70 px, whatever its name length.
                currentX += 70;
            }

        }
    }

    protected void drawRotatedText(String text, Canvas canvas, float x, float y, int color)
    {
        canvas.save();
        // The rotation is about the anchor point, and the restore keeps it from affecting later
        // drawing. The paint color is left at the given color afterwards.
        canvas.rotate((-1 * ROTATION_ANGLE), x, y);
        paint.setColor(color);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    /**
     * Draws a white chevron pointing right, centred at the given point. A large marker doubles the
     * width and the notch depth but keeps the height. Example: at oX 100 a normal marker spans 92
     * to 108, with its tip at 108 and its notch at 97.
     */
    protected void drawStopMarker(float oX, float oY, boolean largeMarker, Canvas canvas)
    {
        int previousColor = paint.getColor();

        float stripeHeight = STRIPE_HEIGHT;
        float lineWidth = 5;

        if (largeMarker)
        {
            stripeHeight *= 2;
            lineWidth *= 2;
        }

        float x_left_top = oX - stripeHeight / 2, y_left_top = oY - STRIPE_HEIGHT / 2;
        float x_left_bot = x_left_top + lineWidth, y_left_bot = oY;
        float x_bot = x_left_top, y_bot = oY + STRIPE_HEIGHT / 2;
        float x_right_top = oX + stripeHeight / 2 - lineWidth, y_right_top = y_left_top;
        float x_right_bot = oX + stripeHeight / 2, y_right_bot = y_left_bot;
        float x_top = x_right_top, y_top = y_bot;

        paint.setColor(Color.WHITE);

        Path path = new Path();
        path.moveTo(x_left_top, y_left_top);
        path.lineTo(x_right_top, y_right_top);
        path.lineTo(x_right_bot, y_right_bot);
        path.lineTo(x_top, y_top);
        path.lineTo(x_bot, y_bot);
        path.lineTo(x_left_bot, y_left_bot);
        path.lineTo(x_left_top, y_left_top);
        path.close();

        canvas.drawPath(path, paint);

        // The color is restored so the caller's text color survives the marker.
        paint.setColor(previousColor);
    }

    protected long minutes(long now, long time)
    {
        // Whole minutes by long division, truncated toward zero; a stop already passed gives zero
        // or a negative count.
        return (time - now) / DateTimeHelper.MS_PER_MIN;
    }

    public void addStop(HermesTripEvent stop)
    {
        stops.add(stop);
    }

    public void removeStop(HermesTripEvent stop)
    {
        stops.remove(stop);
    }

    public void updateMinutes(long currentUtcTime)
    {
        // redraw text
        postInvalidate();
    }

    public int getExitStopTextColor()
    {
        return exitStopTextColor;
    }

    public void setExitStopTextColor(int exitStopTextColor)
    {
        this.exitStopTextColor = exitStopTextColor;
    }

}
