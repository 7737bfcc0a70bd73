/*
 * Draws one trip as a vertical block: a date line when the trip departs on a day other than the
 * requested one, the time range with duration and an optional fare, rows of line icons for the
 * partial trips, an optional hints notice, and a separator. drawTrip both paints and measures:
 * with a null canvas it only advances y, and its result becomes the measured height. measureHeight
 * must store the ascent before drawTrip runs, and a trip must be set before measuring or drawing.
 * Centered alignment centers the text and icon rows and leaves out the fare, hints and separator.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.PartialTrip;
import com.ixvatro.efa.basic.Ticket;
import com.ixvatro.efa.basic.Trip;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class TripView extends MdvCustomView{
	
	/**
	 * Most characters of a line name drawn beside its icon; a name such as "S123" is cut to "S12".
	 */
	public static int MAX_MOT_DESCRIPTION_LENGTH = 3;
	
	private final float fontSizeDiscreet,fontSizeBold;
	private final int colorDiscreet,colorBold;

    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * Negative font ascent, stored by measureHeight and read by drawTrip; it is 0 until the first
     * measure, so the font height is then only the descent.
     */
    private int ascent;
    private Trip trip = null;
    private Paint textPaint;
    private Paint discreetPaint;
    private Paint boldPaint;
    private Paint backgroundPaint;

    public TripView(Context context, int style) {
        super(context,null,style);
        // Style array entries 0 to 3 are bold color, discreet color, bold size and discreet size;
        // missing entries fall back to red, red, 20 and 16.
        TypedArray a = context.getResources().obtainTypedArray(style);
        colorBold = a.getColor(0, Color.RED);
        colorDiscreet = a.getColor(1, Color.RED);
        fontSizeBold = a.getDimension(2, 20);
        fontSizeDiscreet = a.getDimension(3, 16);
        a.recycle();

        initPaint();
    }

	/**
	 * Same as the first constructor but with an initial alignment.
	 */
	public TripView(Context context, int style,Layout.Alignment alignment) {
        super(context,null,style);
        TypedArray a = context.getResources().obtainTypedArray(style);
        colorBold = a.getColor(0, Color.RED);
        colorDiscreet = a.getColor(1, Color.RED);
        fontSizeBold = a.getDimension(2, 20);
        fontSizeDiscreet = a.getDimension(3, 16);
        a.recycle();
        this.alignment = alignment;

        initPaint();
    }

	public TripView(Context context, AttributeSet attr) {
        super(context, attr);
        // The style resource comes from the XML style attribute, so a layout must declare this
        // view with a style.
        int style = attr.getStyleAttribute();
        TypedArray a = context.getResources().obtainTypedArray(style);
        colorBold = a.getColor(0, Color.RED);
        colorDiscreet = a.getColor(1, Color.RED);
        fontSizeBold = a.getDimension(2, 20);
        fontSizeDiscreet = a.getDimension(3, 16);
        a.recycle();

        initPaint();       
    }

    /**
     * Lays out the trip top to bottom and returns the y reached, which is the content height
     * including both paddings. Any exception is reported and the y reached so far is still
     * returned. With a null canvas nothing is drawn, which is how measureHeight gets its height.
     */
    protected int drawTrip(Canvas canvas,int canvasWidth){

        int canvasCenterX = canvasWidth/2;
        int x = this.getPaddingLeft();
        int y = this.getPaddingTop();

        try {

            int normalFontHeight = (int) (-ascent + textPaint.descent());

            // y is a text baseline, so the first line sits one font height below the top padding.
            y += normalFontHeight;

            final long depStamp = trip.getRealtimeDepartureStamp();
            final long arrStamp = trip.getRealtimeArrivalStamp();


            // The date line compares against the globally requested time, or the current time when
            // none or a non-positive value is stored.
            Long requestedTime = (Long) GlobalDataManager.getInstance().getGlobalValue("DateTime");
            if(requestedTime == null || requestedTime <= 0){
                requestedTime = System.currentTimeMillis();
            }

            String requestedDate = DateTimeHelper.getDateString(requestedTime,getContext().getString(R.string.dateformat),false);
            String tripDate = DateTimeHelper.getDateString(depStamp, getContext().getString(R.string.dateformat), false);

            if (!requestedDate.equals(tripDate)) {
                if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
                    if(canvas != null) {
                        int w = (int) textPaint.measureText(tripDate);
                        canvas.drawText(tripDate, canvasCenterX - w / 2, y, textPaint);
                    }
                } else {
                    if(canvas != null)
                        canvas.drawText(tripDate, x, y, textPaint);
                }
                y += normalFontHeight;
            }

            String time = DateTimeHelper.getTimeString(depStamp, getContext().getString(R.string.timeformat)) + " - " +
                    DateTimeHelper.getTimeString(arrStamp, getContext().getString(R.string.timeformat));
            String dur = DateTimeHelper.getDurationString(depStamp,arrStamp,false);

            time = time + " (" + dur + ")";

            // -5 cancels the 5 px gap in the wrap width below: without a fare the text gets
            // canvasWidth - (-5) - 5 = canvasWidth, while a fare 60 wide leaves canvasWidth - 65.
            int ticketWidth = -5;
            String ticketStr = null;
            // Only the first ticket's fare is shown, only in normal alignment and only when the
            // fare is not negative.
            if(this.alignment == Layout.Alignment.ALIGN_NORMAL && trip.getTickets().size() > 0){
                Ticket ticket = trip.getTickets().get(0);
                if(ticket.getFare() >= 0){
                    ticketStr = ticket.getFormattedFare();
                    ticketWidth = (int)discreetPaint.measureText(ticketStr);
                }
            }

            int timeLineWidth = 0;
            ArrayList<String> lines = TextHelper.wrapText(time,textPaint,canvasWidth - ticketWidth - 5,canvasWidth);

            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);

                timeLineWidth = (int) textPaint.measureText(line);

                if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
                    if (canvas != null)
                        canvas.drawText(line, canvasCenterX - timeLineWidth / 2, y, textPaint);
                } else {
                    if (canvas != null)
                        canvas.drawText(line, x, y, textPaint);

                }

                // y advances between wrapped lines but not after the last one, so the fare shares
                // the last line's baseline.
                if (i < lines.size() - 1)
                    y += normalFontHeight;
            }

            if(ticketStr != null) {
                // The fare starts 10 px after the last time line's measured width.
                final int tx = x + timeLineWidth + 10;
                if (canvas != null) {
                    canvas.drawText(ticketStr, tx, y, discreetPaint);
                }
            }

            //
            // draw line icons of the partial trips, wrapping into several rows if needed

            ArrayList<Integer> lineWidth = getLineWidths(canvasWidth);
            Bitmap icon;
            int offX = 0;
            // Centered rows start at the center minus half the row width that getLineWidths
            // computes.
            if (this.alignment == Layout.Alignment.ALIGN_CENTER) {
                offX = canvasCenterX - lineWidth.get(0) / 2;
            }
            int rowStartX = offX;
            // offY is the current icon row's offset below the time line, starting with a 5 px gap;
            // motLineHeight grows to the tallest icon in the row.
            int offY = 5;
            int lineIndex = 0;
            int motLineWidth = canvasWidth;
            int motLineHeight = normalFontHeight;
            for (int i = 0; i < trip.getPartialTripCount(); i++) {
                PartialTrip pt = trip.getPartialTrip(i);

                final String lineName;
                if(pt.getLineName() != null) {
                    if (pt.getLineName().length() < MAX_MOT_DESCRIPTION_LENGTH) {
                        lineName = pt.getLineName();
                    } else {
                        lineName = pt.getLineName().substring(0, MAX_MOT_DESCRIPTION_LENGTH);
                    }
                }else{
                    lineName = "";
                }

                icon = null;
                // Without an icon, -5 cancels the 5 px gap before the name, so the name starts
                // where the icon would have.
                int iconWidth = -5;
                int iconHeight = 0;
                int w = (int) discreetPaint.measureText(lineName);


                // Modes 96 to 99 are skipped entirely: no icon, no name and no spacing.
                if(pt.getMot() >= 96 && pt.getMot() < 100){
                    icon = null;
                    w = -5;
                }else {
                    icon = ImageHelper.getLineIcon(getContext(), pt.getLineName(), pt.getLineIDFields(0), pt.getMot());
                    if (icon != null) {
                        iconWidth = icon.getWidth();
                        iconHeight = icon.getHeight();
                    }

                    // A row breaks only when it already holds an item and the next icon, gap and
                    // name would pass the row width; in normal alignment that width is reduced by
                    // the left padding because drawing is offset by x. An item wider than a row
                    // still gets a row of its own.
                    if (offX > rowStartX && offX - rowStartX + iconWidth + 5 + w > motLineWidth - (this.alignment == Layout.Alignment.ALIGN_CENTER ? 0 : x)) {
                        offY += motLineHeight + 5;
                        offX = 0;
                        motLineHeight = normalFontHeight;
                        lineIndex++;
                        // A new centered row starts at the center minus half its width, as long as
                        // getLineWidths returned an entry for that row.
                        if (this.alignment == Layout.Alignment.ALIGN_CENTER && lineIndex < lineWidth.size()) {
                            offX = canvasCenterX - lineWidth.get(lineIndex) / 2;
                        }
                        rowStartX = offX;
                    }
                    if (canvas != null) {
                        // Centers the icon on the text line: with font height 20 and an icon 30
                        // high, it moves up 5 px from the row offset, plus the descent.
                        final int iconY = (int) (y + offY - (iconHeight - normalFontHeight) / 2 + textPaint.descent());
                        if (icon != null) {
                            canvas.drawBitmap(icon, x + offX, iconY, textPaint);
                        }
                    }
                    if (motLineHeight < iconHeight)
                        motLineHeight = iconHeight;
                    offX += iconWidth;
                    // Names are drawn only for modes below 96; modes 100 and up show the icon
                    // alone.
                    if (pt.getMot() < 96) {
                        offX += 5;
                        if(canvas != null) {
                            canvas.drawText(lineName, x + offX, y + normalFontHeight + offY, discreetPaint);
                        }
                        offX += w;
                    }
                    // Each item ends with a 10 px gap, so an icon 30 wide with a name 20 wide
                    // advances offX by 30 + 5 + 20 + 10 = 65.
                    offX += 10;
                }
            }
            // Moves y past all icon rows: offY covers the earlier rows and motLineHeight the last
            // one.
            y += motLineHeight + offY;


            boolean hideNotifications = AppConfig.getInstance().TripOverview_HideNotifications;
            // The notice needs the config setting not to hide it, a note of at least alert
            // priority or a report, and non-centered alignment.
            if (!hideNotifications && (trip.hasNotes(Note.MINIMUM_ALERT_PRIORITY) || trip.hasReports()) && this.alignment != Layout.Alignment.ALIGN_CENTER) {
                y += normalFontHeight;
                Bitmap notifyIcon = ImageHelper.getBitmap(getContext(),"realtime_notify");

                if(canvas != null) {
                    // The icon's bottom sits on the baseline; x stays shifted by the icon width
                    // plus 5 so every wrapped hint line lines up to its right.
                    canvas.drawBitmap(notifyIcon, x, y - notifyIcon.getHeight(), discreetPaint);
                }
                x += notifyIcon.getWidth() + 5;

                String hintsAvailableText = I18n.get("HintsAvailableWarning");
                ArrayList<String> hintLines = TextHelper.wrapText(hintsAvailableText, discreetPaint, canvasWidth - x, canvasWidth - x);
                for (int i = 0; i < hintLines.size(); i++) {
                    String line = hintLines.get(i);

                    if(canvas != null) {
                        canvas.drawText(line, x, y, discreetPaint);
                    }
                    if (i < hintLines.size() - 1)
                        y += normalFontHeight;
                }
            }

            // Half a line of space before the separator, which is drawn 2 px lower between the
            // paddings.
            y += normalFontHeight/2;

            if(this.alignment != Layout.Alignment.ALIGN_CENTER) {
                if(canvas != null) {
                    canvas.drawLine(this.getPaddingLeft(), y + 2, canvasWidth - this.getPaddingRight(), y + 2, discreetPaint);
                }
            }

            y += this.getPaddingBottom();
        }catch(Exception e){
            ErrorReporter.getInstance().handleException(e);
        }

        return y;
    }

    protected Layout.Alignment getAlignment() {
        return this.alignment;
    }

    /**
     * Splits the drawable icon items into rows that fit canvasWidth and returns each row's width;
     * the list always has at least one entry, 0 when no item is drawn. With canvasWidth 300 and
     * three items each 100 wide, the first two make 100 + 10 + 100 = 210, the third would reach
     * 320 and starts a new row, giving [210, 100].
     */
    protected ArrayList<Integer> getLineWidths(int canvasWidth) {
        int iconRows = 1;
        ArrayList<Integer> lineWidth = new ArrayList<Integer>();
        int totalWidth = 0;
        for (int i = 0; i < trip.getPartialTripCount(); i++) {
            PartialTrip pt = trip.getPartialTrip(i);
            final String lineName;
            if (pt.getLineName() == null) {
                lineName = "";
            } else if (pt.getLineName().length() < MAX_MOT_DESCRIPTION_LENGTH) {
                lineName = pt.getLineName();
            } else {
                lineName = pt.getLineName().substring(0, MAX_MOT_DESCRIPTION_LENGTH);
            }
            Bitmap icon = null;
            // Uses the same mode filter as drawTrip; skipped items add no width and no separator.
            if (pt.getMot() >= 96 && pt.getMot() < 100) {
                continue;
            } else {
                icon = ImageHelper.getLineIcon(getContext(), pt.getLineName(), pt.getLineIDFields(0), pt.getMot());
            }
            int w = (int) discreetPaint.measureText(lineName);

            // Modes 100 and up count no name width here, but the 5 px gap below is still added.
            if (pt.getMot() >= 96)
                w = 0;

            int iconWidth = -5;
            if (icon != null)
                iconWidth = icon.getWidth();

            // The 10 px separator is added only between items in the same row.
            int separatorWidth = 0;
            if(totalWidth > 0){
                separatorWidth = 10;
            }
            if (totalWidth > 0 && totalWidth + separatorWidth +iconWidth + 5 + w > canvasWidth) {
                iconRows++;
                lineWidth.add(new Integer(totalWidth));
                totalWidth = iconWidth + 5 + w;
            } else {
                totalWidth += separatorWidth + iconWidth + 5 + w;
            }
        }
        lineWidth.add(new Integer(totalWidth));
        return lineWidth;
    }

    public Trip getTrip() {
        return trip;
    }

    /**
     * textPaint and boldPaint share the bold color and size, boldPaint adds fake bold, and
     * backgroundPaint is a white stroke.
     */
    protected void initPaint() {
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setColor(colorBold);
        this.textPaint.setTextSize(fontSizeBold);
        this.textPaint.setTextAlign(Paint.Align.LEFT);

        this.discreetPaint = new Paint();
		this.discreetPaint.setAntiAlias(true);
		this.discreetPaint.setColor(colorDiscreet);
		this.discreetPaint.setTextSize(fontSizeDiscreet);

        this.boldPaint = new Paint();
        this.boldPaint.setAntiAlias(true);
        this.boldPaint.setColor(colorBold);
        this.boldPaint.setTextSize(fontSizeBold);
        this.boldPaint.setFakeBoldText(true);

        this.backgroundPaint = new Paint();
        this.backgroundPaint.setColor(Color.WHITE);
        this.backgroundPaint.setStyle(Paint.Style.STROKE);
	}

    /**
     * Stores the ascent first because drawTrip depends on it. An exact spec is used as given;
     * otherwise the height is a dry run of drawTrip at the measured width plus 5, capped by an
     * AT_MOST limit.
     */
    private int measureHeight(int measureSpec, int width) {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        ascent = (int) textPaint.ascent();

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = drawTrip(null,width) + 5;
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
	
	/**
	 * Without an exact width the view asks for 1024 px, capped by an AT_MOST limit.
	 */
	private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = 1024;
            if (specMode == View.MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

        try {
            // Uses the laid-out width, so wrapping can differ from the measure pass if the parent
            // gave a different width.
            int canvasWidth = getWidth();
            drawTrip(canvas, canvasWidth);
        }
        catch(Exception ex){
            Log.e("TripView","Exception while drawing: "+ex.toString());
        }
    }
   
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            int w,h;

            // Width comes first because the height's dry run wraps text at that width.
            w = measureWidth(widthMeasureSpec);

            h = measureHeight(heightMeasureSpec,w);
            setMeasuredDimension(w, h);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Only stores the value; it takes effect on the next measure and draw.
     */
    public void setAlignment(Layout.Alignment align) {
        this.alignment = align;
    }

	/**
	 * Only stores the trip, without requesting layout or redraw.
	 */
	public void setTrip(Trip trip) {
		this.trip = trip;
		
	}

}
