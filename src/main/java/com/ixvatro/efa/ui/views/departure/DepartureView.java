/*
 * Renders one departure row (time, relative minutes, line icon and name, direction, platform,
 * delay and optional realtime, outfall, note and report hints) directly onto a canvas.
 * drawDeparture does both layout and painting: onMeasure calls it with a null canvas to get the
 * height, and onDraw calls it again with the real canvas, so every draw call is guarded by a
 * canvas null check and both passes walk the same steps. setDeparture must run before measuring or
 * drawing, since drawDeparture dereferences the departure; it also decides whether a single note
 * is shown inline and requests a new layout. measureHeight stores the text ascent that
 * drawDeparture uses for its font height.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.R;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Departure;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.social.disruptions.data.Report;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class DepartureView extends MdvCustomView {
	
	/**
	 * STANDARD shows the realtime time when monitored, plus a planned-time hint row when they
	 * differ; the two delay modes show the planned time with a signed minute delay one row below
	 * it, and the colored mode paints that delay green when not late and red when late.
	 */
	public enum DepartureDisplayType {
		STANDARD,
		DELAY_ONLY,
		DELAY_ONLY_COLORED;
	}
	
	private int			colorBold;
	private int			colorDiscreet;

	private float			fontSizeBold;
	private float			fontSizeDiscreet;

    protected Paint         boldPaint;
    
    /**
     * When true, drawDeparture skips the separator line under the row.
     */
    protected boolean		areChildEventsShown = false;
    
	private Bitmap			departureIcon;
	private	Departure		departure = null;
	protected Paint			directionPaint = null;
	protected DepartureDisplayType displayType = DepartureDisplayType.STANDARD;

	private Paint			iconPaint;
	/**
	 * Paint.ascent() is negative above the baseline, so drawDeparture computes the font height as
	 * -ascent + descent; it is only set in measureHeight.
	 */
	private int				ascent;
    private Paint           backgroundPaint;
    
    private boolean			showDepartureStop = false;
    private boolean			showNoteInline = false;
    /**
     * Starts from the app config; setShowRelativeTime can override it per view.
     */
    private boolean			showRelativeTime = !AppConfig.getInstance().Departures_HideRelativeTimes;  
    
    private	Paint			textPaint = null;
	
	/**
	 * Reads colors and sizes from the typed array resource defStyle by index (0 bold color, 1
	 * discreet color, 2 bold size, 3 discreet size), falling back to opaque red and 20/16; this
	 * must happen before init, which copies them into the paints.
	 */
	public DepartureView(Context context, int defStyle) {
		super(context, null, defStyle);

		TypedArray ar = context.getResources().obtainTypedArray(defStyle);  

		colorBold = ar.getColor(0, 0xffff0000);
		colorDiscreet = ar.getColor(1, 0xffff0000);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		init();
	}

	public DepartureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	
    public boolean areChildEventsShown() {
		return areChildEventsShown;
	}
	
	/**
	 * Returns the bottom y of the laid-out content including bottom padding; with a null canvas
	 * nothing is drawn and only the height is computed. y always holds a text baseline, so each
	 * row adds a height before drawing.
	 */
	protected int drawDeparture(Canvas canvas, int width) {
    	int x = getPaddingLeft();
    	int y = getPaddingTop();

		int normalFontHeight = (int) (-ascent + textPaint.descent());
		int directionFontHeight = (int) (-directionPaint.ascent() + directionPaint.descent());

		y += normalFontHeight;
		
		int relativeTimeWidth = 0;
		String inMins = "";    		
		
		// The difference is divided before the cast, and the integer division truncates toward zero.
		// So 90 s ahead gives 1, and 30 s either side gives 0 ("Now").
		int departureInMins = (int) ((departure.getRealtimeDepartureTime() - DateTimeHelper.now()) / (60 * 1000));
		
		// The view hides itself and reports height 0 only when the config asks for it, the
		// departure is in the past, and no "DateTime" global value is set.
		if(AppConfig.getInstance().Departures_RemoveDeparturesWithNegativeTimes && departureInMins < 0 && GlobalDataManager.getInstance().getGlobalValue("DateTime") == null) {
            setVisibility(GONE);
            return 0;    		    			
		}
		
		// At 60 minutes or more inMins stays empty, yet 5 px are still reserved on the right.
		if(showRelativeTime) {
			if(departureInMins < 0) {
				inMins = I18n.get("DepartureMinAgo");
				inMins = inMins.replaceAll("<min>", "" + Math.abs(departureInMins));
			} else if(departureInMins == 0) {
				inMins = I18n.get("Now");
			} else if(departureInMins < 60) {
				inMins = I18n.get("DepartureInMin");
				inMins = inMins.replaceAll("<min>", "" + departureInMins);
			}
	
			// relativeTimeWidth is kept free on the right of the first row so wrapped text does
			// not run under the relative time.
			relativeTimeWidth = (int) boldPaint.measureText(inMins) + 5;
		}
		
				
		try {			
			String plannedTime = DateTimeHelper.getTimeString(departure.getPlannedDepartureTime(), true, getContext().getString(R.string.timeformat));
			String realTime = DateTimeHelper.getTimeString(departure.getRealtimeDepartureTime(), true, getContext().getString(R.string.timeformat));
						
			String time = plannedTime;
			// The realtime time only replaces the planned one in STANDARD mode; the delay modes
			// keep the planned time and draw the difference separately.
			if(departure.isRealtimeMonitored() && departure.getRealtimeDepartureTime() > 0) {
				if(displayType == DepartureDisplayType.STANDARD) {
					time = realTime;
				}
			}			
			
			if(canvas != null) {
				canvas.drawText(time, x, y, boldPaint);
			}
			// Measured with textPaint although drawn with boldPaint; init gives both the same text
			// size, so the widths match.
			int timeWidth = (int) textPaint.measureText(time);
			
			x += timeWidth + 5;
			// Continuation rows start at this x.
			int indent = 40;

			// Icon is bigger than normal fontsize				
			int rowHeight = normalFontHeight;  
			if(departureIcon != null) {
				if(departureIcon.getHeight() > normalFontHeight)
					rowHeight = departureIcon.getHeight();  
			}
			
			// Only times from -5 to 59 minutes are drawn; for -7 the "ago" text is still built and
			// its width reserved, but nothing appears.
			if(showRelativeTime && departureInMins >= -5 && departureInMins < 60 && canvas != null) {					
				canvas.drawText(inMins, width - relativeTimeWidth, y, boldPaint);
			}			
			
			if(displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED) {
				// The indent moves past the time column so continuation rows don't overlap the
				// delay drawn under the time.
				indent = Math.max(indent, timeWidth + 10);
				
				if(departure.isRealtimeMonitored() && !departure.isOutfall()) {
					// Minutes are truncated: 150 s late gives "+2", on time gives "+0", 90 s early
					// gives "-1". The text is right-aligned to the end of the time column, one row
					// lower.
					int delay = (int) ((departure.getRealtimeDepartureTime() - departure.getPlannedDepartureTime())/ 60000);						
					String delayStr;
					if(delay >= 0){
						delayStr = "+" + delay;
					} else {
						delayStr = "" + delay;
					}
					int delayStrWidth = (int) boldPaint.measureText(delayStr);
					
					// The original color is restored afterwards so later boldPaint text is not
					// tinted.
					int color = boldPaint.getColor();
					if(displayType == DepartureDisplayType.DELAY_ONLY_COLORED){
						if(delay <= 0) {
							boldPaint.setColor(0xff00aa00);
						}else if(delay > 0) {
							boldPaint.setColor(0xffff0000);
						}
					}
					
					if(canvas != null) {
						canvas.drawText(delayStr, x -5 - delayStrWidth, y + rowHeight, boldPaint);
					}
					boldPaint.setColor(color);
				}						
			}

			if(showDepartureStop) {
				String stopName = I18n.get("from") + " " + departure.getDeparturePoint().getFullName();
				if(departure.getPlatform() != null && departure.getPlatform().length() > 0)
					stopName += " " + departure.getPlatform();

				// The first row is narrower (it starts at x and leaves room for the relative
				// time); later rows run from the indent to the right edge.
				ArrayList<String> lines = TextHelper.wrapText(stopName, directionPaint, width -x - relativeTimeWidth , width - indent);

				for(int i = 0; i < lines.size(); i++) {
					if(canvas != null) {
						canvas.drawText(lines.get(i), x, y, directionPaint);
					}
					// Each stop row resets x to the indent and moves down, so the line name starts
					// on the row after the stop text.
					x = indent;
					y += rowHeight;
				}
			}

			// line icon, if one was given
	    	if(departureIcon != null) {
				// The icon top is pinned to the top padding, not the current baseline.
				int iconY = getPaddingTop();		
				if(canvas != null) {
					canvas.drawBitmap(departureIcon, x, iconY, new Paint());
				}
				x += departureIcon.getWidth() + 5;
	    	}
	    	
	    	ArrayList<String> lines = TextHelper.wrapText(departure.getLineName(), textPaint, width -x - relativeTimeWidth , width - indent);			
			
			for(int i = 0; i < lines.size(); i++) {
				if(canvas != null) {
					canvas.drawText(lines.get(i), x, y, textPaint);
				}
				
				// After the first, possibly icon-tall row, later rows fall back to the normal font
				// height.
				if(i < lines.size() - 1) {
					x = indent;
					y += rowHeight;
					rowHeight = normalFontHeight;
				} else {
					// After the last row x moves past the name by 10 px so the direction text
					// continues on the same row.
					x += (int)(textPaint.measureText(lines.get(i)) + 10);
				}
			}
			
			String towards = I18n.get("towards");
			if(towards.length() > 0)
				towards += " ";
			
			towards = towards + departure.getTowardsText();
			// For arrivals with an origin text, the "from" wording replaces the direction
			// entirely.
			if(departure.isArrival() && departure.getFromText() != null && departure.getFromText().length() > 0) {
				towards = I18n.get("from");
				if(towards.length() > 0)
					towards += " ";
				
				towards = towards + departure.getFromText();
			}
						
			ArrayList<String> lines2 = TextHelper.wrapText(towards, directionPaint, width -x - relativeTimeWidth, width - indent);
			
			// The platform becomes an extra direction row only when the stop row is hidden, since
			// the stop row already contains it; a "<platform>" placeholder in the template is
			// filled, otherwise the platform is appended.
			if(!showDepartureStop && departure.getPlatform() != null && departure.getPlatform().length() > 0) {
				String template = I18n.get("FromPlatform");
				String platformText;
				if(template.contains("<platform>")){
					platformText = template.replaceAll("<platform>", departure.getPlatform());	
				}else{
					platformText = template + " " + departure.getPlatform();
				}
				lines2.add(platformText);
			}
			
			// y does not advance after the last row; each following section advances y itself
			// before drawing.
			for(int i = 0; i < lines2.size(); i++) {
				if(canvas != null) {
					canvas.drawText(lines2.get(i), x, y, directionPaint);
				}
				x = indent;
				if(i < lines2.size() - 1) {
					y += rowHeight;
					rowHeight = normalFontHeight;
				}
			}

			// Short rows of at most two lines get 5 px of extra spacing.
			if(lines.size() + lines2.size() <= 2) {
				y += 5;
			}

			// The planned-time hint appears only when the formatted times differ, so a realtime
			// change within the same displayed minute adds no row.
			if(displayType == DepartureDisplayType.STANDARD && departure.getRealtimeDepartureTime() > 0 && !plannedTime.equals(realTime)) {

				x = indent; 
				y += normalFontHeight;
				
				Bitmap b = ImageHelper.getBitmap(getContext(), "realtime_notify");
				if(canvas != null) {
					canvas.drawBitmap(b, x - 5, y - b.getHeight(), directionPaint);
				}
				x += b.getWidth() + 5;
								
				String plannedTimeText = I18n.get("PlannedTime");
				plannedTimeText += " " + plannedTime;
				String lineIDPrefix = "";
				try {
					// Any failure here, such as a short or missing field, leaves the prefix empty.
					lineIDPrefix = departure.getLineIDFields(1).substring(0, 3);
				} catch (Exception ex) { }							
				// I18n.get is compared with its own key: the suffix is appended only when a
				// translation other than the key comes back.
				String key = "Departure.Realtime.Suffix.Mot" + departure.getMot() +  "." + lineIDPrefix;
				String suffix = I18n.get(key);
				if(!suffix.equals(key))
					plannedTimeText += " " + suffix;

				lines = TextHelper.wrapText(plannedTimeText, directionPaint, width - x, width - x);
				
				for(int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					
					if(canvas != null) {
						canvas.drawText(line, x, y, directionPaint);
					}
					if(i < lines.size() - 1) {
						y += normalFontHeight;
					}
				}
			}
			
			// Cancelled trips get a disruption icon row with the outfall text.
			if(departure.isOutfall()) {
				x = indent; 
				y += normalFontHeight;
				
				Bitmap b = ImageHelper.getBitmap(getContext(), "network_disruption_veryhigh");
				if(b == null) {
					b = ImageHelper.getBitmap(getContext(), "network_disruption");
				}
				if(canvas != null) {
					// Centres the icon on the text: for a 30 px icon and 20 px font the top is y -
					// 30 + 5 + 2, i.e. 23 px above the baseline.
					canvas.drawBitmap(b, x, y - b.getHeight() + ((b.getHeight() - directionFontHeight) / 2) + 2, directionPaint);
				}
				x += b.getWidth() + 5;

				String outfallText = I18n.get("DepartureOutFall");
				String key = "Departure.Realtime.Suffix.Mot" + departure.getMot();
				String suffix = I18n.get(key);
				if(!suffix.equals(key))
					outfallText += " " + suffix;

				lines = TextHelper.wrapText(outfallText, directionPaint, width - x, width - x);
				
				for(int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					
					if(canvas != null) {
						canvas.drawText(line, x, y, directionPaint);
					}
					if(i < lines.size() - 1) {
						y += normalFontHeight;
					}
				}
			}
			
			// Notes at or above alert priority add a hint row whose icon is chosen by the most
			// important note's priority, falling back to two generic icons.
			if(Note.hasNotes(departure.getNotes(), Note.MINIMUM_ALERT_PRIORITY)) {
				x = indent; 
				y += normalFontHeight;
				
				Bitmap b = null;
				Note n = Note.getMostImportantNote(departure.getNotes());
				if(n != null && n.getPriority() != null)					
					b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());
				// fallback icons
				if(b == null) { 
					b = ImageHelper.getBitmap(getContext(), "network_disruption");
					if(b == null) { 
						b = ImageHelper.getBitmap(getContext(), "realtime_notify");
					}
				}
				if(canvas != null) {
					canvas.drawBitmap(b, x, y - b.getHeight() + ((b.getHeight() - directionFontHeight) / 2) + 2, directionPaint);
				}
				x += b.getWidth() + 5;

				String hintsText = I18n.get("HintsAvailableWarning");				
				if(showNoteInline) {
					// Reading index 0 holds because setDeparture only sets showNoteInline when
					// there is exactly one note.
					Note note = departure.getNotes().get(0);
					hintsText = Html.fromHtml(note.getHeader()).toString();
				}

				lines = TextHelper.wrapText(hintsText, directionPaint, width - x, width - x);
								
				for(int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					
					if(canvas != null) {
						canvas.drawText(line, x, y, directionPaint);
					}
					if(i < lines.size() - 1) {
						y += normalFontHeight;
					}
				}
			}
			
			if(departure.getReports().size() > 0) {
				x = indent; 
				y += normalFontHeight;

				Bitmap b = ImageHelper.getBitmap(getContext(), "community_disruption");
				if(canvas != null) {
					canvas.drawBitmap(b, x, y - b.getHeight() + ((b.getHeight() - directionFontHeight) / 2) + 2, directionPaint);
				}
				x += b.getWidth() + 5;

				String hintsText = I18n.get("CommunityReportsAvailableWarning");
				// The most important report's own description replaces the generic warning when
				// one exists.
				Report worst = departure.getMostImportantReport();
				if(worst != null) {
					hintsText = worst.getViewDescription();
				}
				
				lines = TextHelper.wrapText(hintsText, directionPaint, width - x, width - x);
								
				for(int i = 0; i < lines.size(); i++) {
					String line = lines.get(i);
					
					if(canvas != null) {
						canvas.drawText(line, x, y, directionPaint);
					}
					if(i < lines.size() - 1) {
						y += normalFontHeight;
					}
				}
			}

			if(displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED) {
				// In delay modes a monitored departure needs at least two rows, because the delay
				// is drawn one row below the time; without this it would be clipped.
				if(departure.isRealtimeMonitored() && y < normalFontHeight*2) {
					y += normalFontHeight;
				}
			}
			y += getPaddingBottom();
			
			// The separator sits 4 px below the returned height.
			if(canvas != null && !areChildEventsShown()){
		        canvas.drawLine(getPaddingLeft(), y + 4, width - getPaddingRight(), y + 4, directionPaint);
			}
			
		} catch(Exception ex){
			// On failure the error is reported and the y reached so far is returned, so the row
			// still gets a height.
			ErrorReporter.getInstance().handleException(ex);
		}

		return y;
	}

	public Departure getDeparture() {
		return departure;
	}

	protected void init() {
		// Set up a default TextPaint object
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorBold);
		textPaint.setTextSize(fontSizeBold);

		directionPaint = new Paint();
		directionPaint.setAntiAlias(true);
		directionPaint.setColor(colorDiscreet);
		directionPaint.setTextSize(fontSizeDiscreet);

		boldPaint = new Paint();
		boldPaint.setAntiAlias(true);
		boldPaint.setColor(colorBold);
		boldPaint.setTextSize(fontSizeBold);
		
		backgroundPaint = new Paint();
        backgroundPaint.setColor(0xffffffff);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        
		// An unknown value leaves the mode unchanged, which is STANDARD from the field default.
		String displayType = AppConfig.getInstance().Departures_DisplayType;
		if(displayType == null || displayType.equals("Standard")){
			this.displayType = DepartureDisplayType.STANDARD;
		}else if(displayType.equals("DelayOnly")){
			this.displayType = DepartureDisplayType.DELAY_ONLY;	
		} else if(displayType.equals("DelayOnlyWithColor")){
			this.displayType = DepartureDisplayType.DELAY_ONLY_COLORED;
		}
	}

	public boolean isShowDepartureStop() {
		return showDepartureStop;
	}

    public boolean isShowRelativeTime() {
		return showRelativeTime;
	}	

    protected int measureHeight(int measureSpec, int width) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        // Set before drawDeparture runs, because drawDeparture derives its font height from it.
        ascent = (int) textPaint.ascent();

        // An exact spec skips the layout pass; otherwise the height comes from a drawDeparture run
        // with a null canvas, plus 5 px.
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
        	result = drawDeparture(null, width) + 5;

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Without an exact spec the width is that of eight sample characters plus padding, capped by
     * AT_MOST.
     */
    protected int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text
            result = (int)textPaint.measureText("abcdefgh") +
            	getPaddingLeft() +
            	getPaddingRight();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by measureSpec
                result = Math.min(result, specSize);
            }
        }
        
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The view's current width is passed, so text wraps to the laid-out size.
        int canvasWidth = getWidth();

    	drawDeparture(canvas, canvasWidth);
    }

    @Override
	protected void onFinishInflate() {
		// Exceptions from the superclass are printed and swallowed so inflation continues.
		try {
			super.onFinishInflate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		try {
			result = super.onKeyDown(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		try {
			result = super.onKeyUp(keyCode, event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {    
		// A failure here skips setMeasuredDimension and only prints the trace.
		try {
			int w = measureWidth(widthMeasureSpec);
	        int h = measureHeight(heightMeasureSpec, w);
	        setMeasuredDimension(w, h);
	        
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		try {
			result = super.onTouchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result; 
	}


	public void setChildEventsShown(boolean b) {
		areChildEventsShown = b;		
	}


	/**
	 * The departure and its notes list must be non-null. A note is shown inline only when it is
	 * the only note, meets alert priority, its header wraps into at most three rows at 700 px, and
	 * its text is absent or equal to the header. requestLayout then forces a fresh measure with
	 * the new content.
	 */
	public void setDeparture(Departure departure, Bitmap icon) {
		this.departure = departure;
		this.departureIcon = icon;
		
		showNoteInline = false;
		if(this.departure.getNotes().size() == 1) {
			Note note = this.departure.getNotes().get(0);
			if(Note.hasMinimumPriority(note, Note.MINIMUM_ALERT_PRIORITY))
			{
				String hintsText = Html.fromHtml(note.getHeader()).toString();
				ArrayList<String> lines = TextHelper.wrapText(hintsText, directionPaint, 700);
				
				if(lines.size() <= 3 && (note.getText() == null || note.getText().equals(note.getHeader()))) {
					showNoteInline = true;
				}								
			}
		}
		
		requestLayout();		
	}


	public boolean isShowNoteInline() {
		return showNoteInline;
	}


	public void setShowDepartureStop(boolean showDepartureStop) {
		this.showDepartureStop = showDepartureStop;
	}

    public void setShowRelativeTime(boolean showRelativeTime) {    	
		this.showRelativeTime = showRelativeTime;
	}
}
