/*
 * Draws a ticket's name, fare and optional unit count as wrapped text on a canvas. Plain text uses
 * a discreet paint and the fare uses a bold paint, with colours and sizes read from a typed array
 * resource. drawTicket serves both onDraw and measuring: with a null canvas it only walks the
 * layout and returns the height it would use. onMeasure computes the width first and passes it to
 * measureHeight, so the height follows the same wrapping. The ticket and the expandPrice flag are
 * set from outside and are read on the next measure or draw.
 */
package com.ixvatro.efa.ui.views.ticket;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.AppConfig;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Ticket;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class TicketView extends MdvCustomView {
	
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	
	private final int colorBold;
	private final int colorDiscreet;
	
	private Paint discreetPaint;
	private Paint boldPaint;
	
	/**
	 * When true, the fare is right-aligned on its own row instead of following the name.
	 */
	private boolean expandPrice = false;
	
	private Ticket ticket = null;
	
	
	public TicketView(Context context, int defStyle) {
		super(context, null, defStyle);
		
		// Entries are read by index: 0 is the bold colour, 1 the discreet colour, 2 the bold text
		// size and 3 the discreet text size. Missing entries fall back to red, 20 and 16.
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
	
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		
		initPaint();	
	}
	
	public TicketView(Context context, int defStyle, Layout.Alignment alignment) {
		super(context, null, defStyle);
		
		// Reads the same four indexed entries as the first constructor.
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
	
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		
		initPaint();
	}
	

	public TicketView(Context context, AttributeSet attr) {
		super(context, attr);
		
		// The typed array comes from the style resource named by the XML style attribute.
		int style = attr.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);
		
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		
		initPaint();
		
	}
	
	// Draws the ticket, or only measures it when canvas is null; returns the used height.
	private int drawTicket(Canvas canvas, final int canvasWidth){
		int x;
		int y;
		
		if (ticket == null){
			y = 0;
		}
		else {
			int offX;
			
			x = getPaddingLeft();
			y = getPaddingTop();
			
			try {
				offX = 0;
				
				// Line height is the negative ascent plus the descent. y starts one line down
				// because drawText places text by its baseline.
				int fontHeight = (int) (-discreetPaint.ascent() + discreetPaint.descent());
				
				y = y + fontHeight;
				String nameStr = ticket.getName();
				// offX records where the previous piece ended plus a 5 px gap; a line moves down a
				// row only when it would not fit after that offset.
				ArrayList<String> lines = TextHelper.wrapText(nameStr, discreetPaint, canvasWidth);
				for (String line : lines){
					int lineWidth = (int) discreetPaint.measureText(line);
					if ((offX + lineWidth) > canvasWidth){
						y = y + fontHeight;
					}
					
					if (canvas != null){
						canvas.drawText(line, x, y, discreetPaint);
					}
					offX = lineWidth + 5;
				}
				
				// The fare is shown only when positive. For example, with width 300 and the name
				// ending at offX 205, a fare 80 wide reaches 285 and stays on the row, while one
				// 100 wide reaches 305 and wraps with offX reset to 0.
				if (ticket.getFare() > 0){
					int fareWidth = (int) boldPaint.measureText(ticket.getFormattedFare());
					if ((offX + fareWidth) > canvasWidth){
						offX = 0;
						y = y + fontHeight;
					}
					
					
					if (expandPrice){
						if (canvas != null){
							// After the right-aligned fare, the row is closed so the units start
							// on a new line.
							canvas.drawText(ticket.getFormattedFare(), x + canvasWidth - fareWidth - getPaddingRight(), y, boldPaint);
						}
						offX = 0;
						y = y + fontHeight;
						
					}
					else {
						if (canvas != null){
							canvas.drawText(ticket.getFormattedFare(), x+offX, y, boldPaint);
						}
						offX = offX + fareWidth + 5;
						
					}
				}
				
				// Units are skipped when the config hides them, or when they are null or exactly
				// "0".
				if (!AppConfig.getInstance().Ticket_HideUnits){
					if ((ticket.getUnits() != null) && (!ticket.getUnits().equals("0"))){
						// The space appended to the units separates the value from the unit name
						// in the template.
						String or =  I18n.get("or") + " " + getUnitsString(ticket.getUnits() + " ", ticket.getUnitName());
						lines = TextHelper.wrapText(or, discreetPaint, canvasWidth-offX, canvasWidth-20);
						for (int i=0; i< lines.size(); i++){
							String line = lines.get(i);
							// Only the first wrapped line continues after the fare; every later
							// line starts a new row at the left edge.
							if (i > 0){
								y = y + fontHeight;
								offX = 0;
							}
							if (canvas != null){
								canvas.drawText(line, x+offX, y, discreetPaint);
							}
						}
					}
				}
				
				// Adds a 5 px gap at the bottom.
				y = y + 5;
				
			} 
			catch (Exception e) {
				// Errors go to the crash reporter, and the y reached so far is still returned.
				ErrorReporter.getInstance().handleException(e);
			}
		}
		
		return y;
	}
	
	
	/**
	 * Fills the localized template's <value> and <unitName> placeholders, using empty text for
	 * null. For example, the template "<value><unitName>" with "3 " and "zones" gives "3 zones".
	 * replaceAll treats the placeholders as regular expressions and the values as replacement
	 * strings.
	 */
	protected String getUnitsString(String units, String unitName){
		String s;
		String unitsTemplate = I18n.get("Ticket.UnitsTemplate");
		
		if (units != null){
			s = unitsTemplate.replaceAll("<value>", units);
		}
		else {
			s = unitsTemplate.replaceAll("<value>", "");
		}
		if (unitName != null){
			s = s.replaceAll("<unitName>", unitName);
		}
		else {
			s = s.replaceAll("<unitName>","");
		}
		
		return s;
	}

	
	public Ticket getTicket(){
		return ticket;
	}
	
	private void initPaint(){
		discreetPaint = new Paint(); 
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);
		
		boldPaint = new Paint(); 
		boldPaint.setAntiAlias(true);
		boldPaint.setColor(colorBold);
		boldPaint.setTextSize(fontSizeBold);
	}
	
	
	public boolean isExpandPrice() {
		return expandPrice;
	}
	
	/**
	 * EXACTLY uses the given size; otherwise the height is the content height from a null-canvas
	 * pass plus 5, capped by the size under AT_MOST.
	 */
	private int measureHeight(int measureSpec, int canvasWidth) {
		
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		int height = 0;
		
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} 
		else {
			// Measure the text
			height = 5 + drawTicket(null, canvasWidth);
		
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(height, specSize);
			} 
			else {
				result = height;
			}
		}

		return result;
	}


	/**
	 * Unless the spec is EXACTLY, the width is the name, a 5 px gap and the fare laid out on one
	 * line, capped under AT_MOST; this path reads the ticket.
	 */
	private int measureWidth(int measureSpec) {
	
		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} 
		else {
			int nameWidth = (int) discreetPaint.measureText(ticket.getName());
			int fareWidth = (int) boldPaint.measureText(ticket.getFormattedFare());
			
			// Measure the text
			result = nameWidth + 5 + fareWidth;
			
			// Respect AT_MOST value if that was what is called for by
			// measureSpec
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			} 
		}

		return result;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		try {
			// The clip's right edge serves as the available width.
			int canvasWidth = canvas.getClipBounds().right;
			drawTicket(canvas, canvasWidth);
		}
		catch (Exception ex){
			Log.e("TripView", "Exception while drawing: " + ex.toString());
		}

	
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Any exception while measuring, such as having no ticket when the width spec is not
		// EXACTLY, falls back to the suggested minimum size.
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);
			
			setMeasuredDimension(w, h);
		} 
		catch (Exception ex) {
			ex.printStackTrace();
			setMeasuredDimension(getSuggestedMinimumWidth(), getSuggestedMinimumHeight());
		}
	}
	
	public void setExpandPrice(boolean expandPrice) {
		this.expandPrice = expandPrice;
	}
	
	public void setTicket(Ticket ticket) {
		this.ticket = ticket;
	}

}
