/*
 * Renders one stop of a route as a wrapped line of time and stop name, beside a vertical track
 * with a circle marker, and returns the height it used. drawDeparture serves both painting and
 * measuring: measureHeight calls it with a null canvas to get the content height, and onDraw-style
 * callers pass a real canvas. When it has a canvas, drawDeparture calls drawProgressIndicator
 * last, with the final y, so the track reaches the bottom of the text. setDeparturePoint and the
 * first/last flags must be set before layout, because both the text and the track shape depend on
 * them.
 */
package com.ixvatro.efa.ui.views.departure;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.ixvatro.common.R;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.GlobalDataManager;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.acra.ErrorReporter;

/** Displays a departure point as plain text next to a progress indicator. */
public class PlainTextDepartureView extends DepartureView
{
	/**
	 * While this is null, drawDeparture draws nothing and reports a height of 0.
	 */
	private Odv departurePoint = null;

	private boolean isLastInList = false;
	private boolean isFirstInList = false;
	private Paint indicatorBackPaint;
	private Paint indicatorPaint;
	private Paint fadeInPaint;
	private Paint fadeInBackPaint;
	/**
	 * Only when this is set are delay minutes appended in the DELAY_ONLY display modes.
	 */
	private boolean isRealtime = false;
	public PlainTextDepartureView(Context context, int style)
	{
		super(context, style);
	}

	/**
	 * If parameter canvas is null: measure routines call it to calculate proper view height. 
	 */	
	@Override
	protected int drawDeparture (Canvas canvas, int canvasWidth)
	{
		// Accumulates baseline positions, and its final value is the content height that gets
		// returned.
		int y = 0;
		if (departurePoint != null)
		{
			// The 40 px offset leaves room on the left for the track, which is drawn at padding
			// plus 13.
			int offsetX = 40;
			int x = getPaddingLeft() + offsetX;
			y = getPaddingTop();
			int rightMargin = 35; 
			int w = canvasWidth - x - getPaddingRight() - rightMargin;

			String s = "";
			try
			{
				// The first baseline sits one bold line below the top padding, although the text
				// itself is drawn with directionPaint.
				int fontHeightBold = (int)((-boldPaint.ascent() + boldPaint.descent()));
				int fontHeightNormal = (int)((-directionPaint.ascent() + directionPaint.descent()));
				y += fontHeightBold;

				// The real time is used unless a DELAY_ONLY mode is active or no real time exists
				// (-1); then the planned time is used. If both are -1, no time prefix is added.
				long time = departurePoint.getRealTime();
				if (displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED || time == -1)
				{
					time = departurePoint.getPlannedTime();
				}
				if (time != -1)
				{
					String timeString = DateTimeHelper.getTimeString(time, true, getContext().getString(R.string.timeformat));
					if (isRealtime && 
							(displayType == DepartureDisplayType.DELAY_ONLY || displayType == DepartureDisplayType.DELAY_ONLY_COLORED))
					{
						// The delay is the millisecond difference truncated to whole minutes. For
						// example, real 10:07 and planned 10:05 give 120000 ms, so 2 minutes,
						// shown as "+2" after the planned time; negative values already carry
						// their minus sign.
						long minutes = (departurePoint.getRealTime() - departurePoint.getPlannedTime()) / 60000;
						timeString += minutes < 0 ? minutes : "+"+minutes; 
					}
					s += timeString + " ";

				}
				
				s += departurePoint.getName();
				ArrayList<String> wrappedText = TextHelper.wrapText(s, directionPaint, w-x, w-20);
				// Every wrapped line starts at the same x, and y advances only between lines, so y
				// ends on the last baseline.
				for (int i=0; i<wrappedText.size(); i++)
				{
					if (canvas != null)
					{
						canvas.drawText(wrappedText.get(i), x, y, directionPaint);
					}
					if (i<wrappedText.size()-1)
					{
						x = getPaddingLeft() + offsetX;
						y += fontHeightNormal;						
					}
				} 

				y += getPaddingBottom();
				
				// The last item gets an extra line of space and a separator rule across the full
				// width.
				if (isLastInList)
				{
					y += fontHeightNormal;
					if (canvas != null)
					{						
						canvas.drawLine(getPaddingLeft(), y, canvasWidth-getPaddingRight(), y, directionPaint);
					}
				}
				
				if (canvas != null)
				{
					drawProgressIndicator(canvas, y);
				}
			}
			catch (Exception e)
			{
				ErrorReporter.getInstance().handleException(e);
			}
		}
		return y;
	}
	
	protected void drawProgressIndicator(Canvas canvas, int y)
	{
		// The circle is centred at padding+13 horizontally and 8 px above the first text baseline
		// vertically.
		int radius = 9;
		int fontHeightBold = (int)((-boldPaint.ascent() + boldPaint.descent()));
		int x = getPaddingLeft() + 13;
		int yCircle = getPaddingTop() + fontHeightBold - 8;
		int color = Color.LTGRAY;
		
		indicatorBackPaint.setColor(color);
		// The first item's upper segment uses the gradient paint, so the track fades in from the
		// top instead of starting abruptly.
		if (isFirstInList)
		{
			canvas.drawLine(x, 0, x, yCircle, fadeInBackPaint);
		}
		else
		{
			canvas.drawLine(x, 0, x, yCircle, indicatorBackPaint);	
		}
		if (!isLastInList)
		{
			canvas.drawLine(x, yCircle, x, y+10, indicatorBackPaint);
		}
		canvas.drawCircle(x, yCircle, radius, indicatorBackPaint);
		
		// The stop counts as passed when its effective time (real time, or planned time if real is
		// -1) is earlier than now; the darker gray overlay is then drawn over the background
		// track.
		long passTime = departurePoint.getRealTime() == -1 ? departurePoint.getPlannedTime() : departurePoint.getRealTime();
		if (passTime < DateTimeHelper.now())
		{
			color = Color.GRAY;
			indicatorPaint.setColor(color);
			if (isFirstInList())
			{
				canvas.drawLine(x, 0, x, yCircle, fadeInPaint);
			}
			else
			{
				canvas.drawLine(x, 0, x, yCircle, indicatorPaint);					
			}
			if (!isLastInList)
			{
				// Dividing by 100.0 and then multiplying by 100 keeps the full distance, so the
				// overlay spans from the circle to y+10, the same as the background segment.
				int h = (int) ((y-yCircle)/100.0 * 100) + 10;
				canvas.drawLine(x, yCircle, x, yCircle + h, indicatorPaint);
			}
			canvas.drawCircle(x, yCircle, radius, indicatorPaint);						
		}
		
		// When the current position is within 100 units of this stop by distanceTo, an icon is
		// drawn rotated 180 degrees about its own centre and centred on the circle.
		Odv currentPos = GlobalDataManager.getInstance().getCurrentOdv();
		if (currentPos.hasValidCoordinates() && currentPos.distanceTo(departurePoint) < 100)
		{
			Bitmap currentPosIcon = ImageHelper.getBitmap(getContext(), "current_position");
			Matrix m = new Matrix();
			m.setRotate(180, currentPosIcon.getWidth() / 2, currentPosIcon.getHeight()/2);
			m.postTranslate(x - currentPosIcon.getWidth()/2,  yCircle - (currentPosIcon.getHeight()/2));
			canvas.drawBitmap(currentPosIcon, m, null);
		}
	}
	
	public Odv getDeparturePoint ()
	{
		return departurePoint;
	}

	@Override
	protected void init ()
	{
		super.init();

		indicatorBackPaint = new Paint();
		indicatorBackPaint.setAntiAlias(true);
		indicatorBackPaint.setColor(Color.LTGRAY);
		indicatorBackPaint.setStrokeWidth(10);
		indicatorPaint = new Paint();
		indicatorPaint.setAntiAlias(true);
		indicatorPaint.setColor(Color.GRAY);
		indicatorPaint.setStrokeWidth(10);

		fadeInPaint = new Paint();
		fadeInPaint.setStrokeWidth(10);
		// The start colours carry no alpha byte, so they are fully transparent. Each line
		// therefore fades in over its first 30 px and is clamped to the end colour below that.
		fadeInPaint.setShader(new LinearGradient(0f, 0f, 0f, 30f, 0x888888, Color.GRAY, Shader.TileMode.CLAMP));
		
		fadeInBackPaint = new Paint();
		fadeInBackPaint.setStrokeWidth(10);
		fadeInBackPaint.setShader(new LinearGradient(0f, 0f, 0f, 30f, 0xcccccc, Color.LTGRAY, Shader.TileMode.CLAMP));
	}

	public boolean isFirstInList()
	{
		return isFirstInList;
	}

	public boolean isLastInList()
	{
		return isLastInList;
	}

	@Override
	protected int measureHeight (int measureSpec, int width)
	{
		// EXACTLY uses the spec size. Otherwise the height comes from a canvas-free layout pass
		// plus 5, capped by the spec under AT_MOST.
		int specMode = MeasureSpec.getMode (measureSpec);
		int specSize = MeasureSpec.getSize (measureSpec);

		int result = 0;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			result = drawDeparture (null, width);
			result += 5;

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min (result, specSize);
			}
		}

		return result;
	}

	@Override
	protected int measureWidth (int measureSpec)
	{
		int specMode = MeasureSpec.getMode (measureSpec);
		int specSize = MeasureSpec.getSize (measureSpec);

		int result = 0;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			// When unconstrained, the width is a fixed eight-character sample plus padding, a
			// small minimum that leaves the real width to the parent.
			result = (int) directionPaint.measureText("abcdefgh");

			result += getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min (result, specSize);
			}
		}

		return result;
	}

	public void setDeparturePoint (Odv departurePoint, boolean realtime)
	{
		this.departurePoint = departurePoint;
		this.isRealtime = realtime;
	}

	public void setFirstInList (boolean isFirstInList)
	{
		this.isFirstInList = isFirstInList;
	}

	public void setLastInList (boolean isLastInList)
	{
		this.isLastInList = isLastInList;
	}
}
