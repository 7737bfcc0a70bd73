/*
 * Draws a disruption note as icon-and-name chips, one per distinct affected line, followed by the
 * header text, plus the note body when expanded; a tap toggles between compact and expanded.
 * drawDisruption does both painting and measuring: onDraw passes a canvas, while measureHeight
 * passes null and uses the returned y as the height. onMeasure computes the width first, from the
 * header on one line, and feeds it into the height calculation. The constructors read colours and
 * sizes from a styled array before initPaint turns them into the two paints.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Html;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Line;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

import org.acra.ErrorReporter;

/** Displays information about a Disruption / Note */
public class DisruptionView extends MdvCustomView
{
	/**
	 * Flipped by a tap in onTouchEvent; it decides whether the body text is laid out and how long
	 * the header may be.
	 */
	private boolean isMinimized = true; // show only line names and header text
	/**
	 * The touch-down position is kept so later MOVE events can tell a tap from a drag.
	 */
	private float touchX;
	private float touchY;
	/**
	 * Set once a move exceeds 20 px on either axis; an UP event toggles the state only while this
	 * is false.
	 */
	private boolean wasMoved = false;
	private Note note;
	private final Context context;

	private Paint discreetPaint;
	private Paint textPaint;

	private final int colorBold;
	
	private final int colorDiscreet;
	
	private final float fontSizeBold;
	
	private final float fontSizeDiscreet;
	
	public DisruptionView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		// The view's style attribute is used as the resource id of an array. Its indices 0 to 3
		// are the bold colour, discreet colour, bold size and discreet size, falling back to red,
		// red, 20 and 16.
		int style = attrs.getStyleAttribute();
		final TypedArray ar = context.getResources().obtainTypedArray(style);
		this.colorBold = ar.getColor(0, Color.RED);
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		initPaint();
	}


	/**
	 * This constructor supplies the note directly. The attribute constructor leaves note null, so
	 * setNote has to run before the view is measured or drawn.
	 */
	public DisruptionView(final Context context, final Note note,
			final int style)
	{
		super(context, null, style);
		this.context = context;
		final TypedArray ar = context.getResources().obtainTypedArray(style);
		this.colorBold = ar.getColor(0, Color.RED);
		this.colorDiscreet = ar.getColor(1, Color.RED);
		this.fontSizeBold = ar.getDimension(2, 20);
		this.fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		this.note = note;
		initPaint();
	}

	/**
	 * If parameter canvas is null: measure routines call it to calculate
	 * proper view height.
	 */

	private int drawDisruption(Canvas canvas, final int width)
	{
		int x = getPaddingLeft();
		int y = getPaddingTop();
		try
		{
			int offsetX = 0;
			int fontHeightBold = (int) ((-textPaint.ascent() + textPaint
					.descent()));

			y += fontHeightBold;

			// Each line name is shown at most once, even if the note lists that line several
			// times; lines with a null name are skipped.
			final ArrayList<String> usedLineNames = new ArrayList<String>();
			for (int i = 0; i < note.getConcernedLines().size(); i++)
			{
				Line line = note.getConcernedLines().get(i);
				if (line.getName() != null && !usedLineNames.contains(line.getName()))
				{
					int gapWidth = 5;
					int textWidth = (int) (discreetPaint.measureText(line.getName()));
					Bitmap icon = ImageHelper.getLineIcon(getContext(), line
							.getName(), null, line.getMotType());

					int iconWidth;
					// Without an icon, the icon width is minus the gap, so the icon-plus-gap term
					// adds nothing and only the text width counts.
					iconWidth = -gapWidth;
					if (icon != null)
					{
						iconWidth = icon.getWidth();
					}

					// A chip moves to a new row only if it overflows the current row but would fit
					// on an empty one; a chip wider than the whole view stays where it is.
					// Example: width 300, offsetX 250, icon 30, gap 5 and text 40 give 325 > 300
					// and 75 <= 300, so it wraps.
					if (offsetX + iconWidth + gapWidth + textWidth > width
							&& iconWidth + gapWidth + textWidth <= width)
					{
						offsetX = 0;
						y += fontHeightBold;
					}

					if (icon != null)
					{
						if (canvas != null)
						{
							int iconHeight = icon.getHeight();
							int iconY = (int) (y
									- fontHeightBold
									- (iconHeight - fontHeightBold) / 2 + textPaint
									.descent());
							canvas.drawBitmap(icon, x + offsetX, iconY, textPaint);
						}
						offsetX += icon.getWidth() + gapWidth;
					}

					if (canvas != null)
					{
						canvas.drawText(line.getName(), x + offsetX, y,
								discreetPaint);
					}
					// The name is followed by a double gap, which separates it from the next chip.
					offsetX += textWidth + gapWidth * 2;

					usedLineNames.add(line.getName());
				}
			} // for i < concerned lines

			// The header continues on the current chip row. It is shortened only when the note has
			// body text: beyond 50 characters when minimized, or 80 when expanded, with "(...)"
			// appended.
			String s = note.getHeader();
			if (isMinimized)
			{
				if (note.getText() != null && note.getText().length() > 0
						&& s.length() > 50)
				{
					s = s.substring(0, 50) + "(...)";
				}
			}
			else
			{
				if (note.getText() != null && note.getText().length() > 0
						&& s.length() > 80)
				{
					s = s.substring(0, 80) + "(...)";
				}
			}

			// The first header row gets only the width left after the chips; later rows start at
			// the left edge with offsetX reset.
			ArrayList<String> wrappedText = TextHelper.wrapText(s, 
					textPaint, width - x - offsetX, width);

			for (int i = 0; i < wrappedText.size(); i++)
			{
				if (canvas != null)
				{
					canvas.drawText(wrappedText.get(i), x + offsetX, y,
							textPaint);
				}

				if (i < wrappedText.size() - 1)
				{
					y += fontHeightBold;
					offsetX = 0;
				}
			}

			// The expanded body starts on a fresh line at the left, with its HTML reduced to plain
			// text before wrapping.
			if (!isMinimized)
			{
				offsetX = 0;
				y += fontHeightBold;

				String text = Html.fromHtml(note.getText()).toString();
				wrappedText = TextHelper.wrapText(text, discreetPaint, width
						- x - offsetX, width);
				for (int i = 0; i < wrappedText.size(); i++)
				{
					if (canvas != null)
					{
						canvas.drawText(wrappedText.get(i), x + offsetX, y,
								discreetPaint);
					}
					if (i < wrappedText.size() - 1)
					{
						y += fontHeightBold;
					}
				}
			}

			// Adds 10 px of bottom spacing, so the measured height leaves room below the last
			// baseline.
			y += 10;
		}
		catch (Exception e)
		{
			ErrorReporter.getInstance().handleException(e);
		}

		return y;
	}

	/**
	 * @return the note
	 */
	public Note getNote()
	{
		return this.note;
	}

	/**
	 * initialize Paint objects
	 */
	protected void initPaint()
	{
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(this.colorBold);
		this.textPaint.setTextSize(this.fontSizeBold);

		this.discreetPaint = new Paint();
		this.discreetPaint.setAntiAlias(true);
		this.discreetPaint.setColor(this.colorDiscreet);
		this.discreetPaint.setTextSize(this.fontSizeDiscreet);
	}

	/**
	 * @return true, if only a sub set of information (header only) is shown
	 */
	public boolean isMinimized()
	{
		return this.isMinimized;
	}

	private int measureHeight(final int measureSpec, final int width)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		int result = 0;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			// Uses a canvas-free layout pass at the measured width, plus 5, as the height.
			result = drawDisruption(null, width);
			result += 5;

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	private int measureWidth(final int measureSpec)
	{
		int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		int result = 0;

		if (specMode == MeasureSpec.EXACTLY)
		{
			result = specSize;
		}
		else
		{
			// When unconstrained, the width wanted is the header on a single line plus padding.
			result = (int) (this.textPaint.measureText(note.getHeader()));

			result += getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST)
			{
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The drawing wraps to the right edge of the clip bounds, not to the measured width.
		int width = canvas.getClipBounds().right;
		drawDisruption(canvas, width);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec)
	{
		// If measuring throws, the stack trace is logged and the default View measurement is used
		// instead.
		try
		{
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);
			setMeasuredDimension(w, h);
		}
		catch (final Exception ex)
		{
			ex.printStackTrace();
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			this.touchX = event.getX();
			this.touchY = event.getY();
			this.wasMoved = false;
		}

		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (!this.wasMoved)
			{
				// requestLayout is needed alongside the redraw because the height differs between
				// the compact and expanded states.
				this.isMinimized = this.isMinimized ? false : true;
				postInvalidate();
				requestLayout();
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			if (Math.abs(this.touchX - event.getX()) > 20
					|| Math.abs(this.touchY - event.getY()) > 20)
			{
				this.wasMoved = true;
			}
		}

		// Further MOVE and UP events arrive only if this returns true for ACTION_DOWN, so toggling
		// depends on the superclass accepting the gesture, for example when the view is clickable.
		return super.onTouchEvent(event);
	}

	/**
	 * @param isMinimized
	 *            Only show header
	 */
	public void setMinimized(final boolean isMinimized)
	{
		// Unlike a tap, this only sets the flag; it does not invalidate the view or request
		// layout.
		this.isMinimized = isMinimized;
	}

	/**
	 * @param note
	 *            the note to set
	 */
	public void setNote(final Note note)
	{
		this.note = note;
	}
}
