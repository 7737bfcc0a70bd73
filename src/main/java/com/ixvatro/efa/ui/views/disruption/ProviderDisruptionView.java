/*
 * Draws a provider's name in the bold paint, followed by a count of its disruption notes in the
 * discreet paint. As in the line status view, drawProviderDisruption both lays out and paints.
 * onMeasure calls it with a null canvas to get the height, and onDraw calls it with the real
 * canvas. Both constructors read colors and sizes from an array resource by position. The XML
 * constructor takes the resource id from the style attribute; the other takes it from the caller,
 * along with the provider and notes. setProvider replaces the provider and notes together.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;
import com.ixvatro.efa.basic.Provider;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class ProviderDisruptionView extends MdvCustomView {
	/**
	 * Both stay null until the second constructor or setProvider sets them. In that state, drawing
	 * catches and reports the failure, and measuring falls back to the default size.
	 */
	private ArrayList<Note> notes = null;
	private Provider provider = null;

	private final Context context;

	private final int colorBold;
	private final int colorDiscreet;

	private final float fontSizeBold;
	private final float fontSizeDiscreet;

	private Paint textPaint;

	private Paint discreetPaint;

	public ProviderDisruptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		// The style attribute id is used as an array resource id with the same positional layout:
		// 0 bold color, 1 discreet color, 2 bold size, 3 discreet size.
		int style = attrs.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);

		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);

		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		initPaint();

	}

	public ProviderDisruptionView(Context context, Provider provider, ArrayList<Note> notes, int defStyle) {
		super(context, null, defStyle);
		this.context = context;
		this.provider = provider;
		this.notes = notes;

		TypedArray ar = context.getResources().obtainTypedArray(defStyle);

		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);

		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		initPaint();
	}

	/**
	 * Returns the content height. y is advanced by one bold-font height before each line, so each
	 * line is drawn on its baseline. The discreet lines use that same spacing.
	 */
	private int drawProviderDisruption(Canvas canvas, int width) {
		int x = getPaddingLeft();
		int y = getPaddingTop();

		try {

			final int normalFontHeight = (int) (-this.textPaint.ascent() + this.textPaint.descent());

			// The full width is passed, with no padding subtracted.
			ArrayList<String> lines = TextHelper.wrapText(this.provider.getName(), this.textPaint, width);
			for (int i = 0; i < lines.size(); i++) {
				final String line = lines.get(i);
				y += normalFontHeight;

				if (canvas != null) {
					canvas.drawText(line, x, y, this.textPaint);
				}
			}

			// For example, three notes give "3 " followed by the translated "Disruptions".
			final String notesText = this.notes.size() + " " + I18n.get("Disruptions");

			lines = TextHelper.wrapText(notesText, this.discreetPaint, width);
			for (int i = 0; i < lines.size(); i++) {
				final String line = lines.get(i);
				y += normalFontHeight;

				if (canvas != null) {
					canvas.drawText(line, x, y, this.discreetPaint);
				}
			}

			// No extra step is taken back here, because y is advanced before each line rather than
			// after.
			y += getPaddingBottom();
		} catch (Exception e) {
			// The exception goes to ACRA's reporter, and the y reached so far is still returned as
			// the height.
			ErrorReporter.getInstance().handleException(e);
		}

		return y;
	}

	public Provider getProvider() {
		return this.provider;
	}

	private void initPaint() {
		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(this.colorBold);
		this.textPaint.setTextSize(fontSizeBold);

		this.discreetPaint = new Paint();
		this.discreetPaint.setAntiAlias(true);
		this.discreetPaint.setColor(this.colorDiscreet);
		this.discreetPaint.setTextSize(fontSizeDiscreet);
	}

	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the drawn content without a canvas
			result = drawProviderDisruption(null, width) + 5;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = (int) this.textPaint.measureText(this.provider.getName()) + getPaddingLeft() + getPaddingRight();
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

		final int canvasWidth = canvas.getClipBounds().right;
		drawProviderDisruption(canvas, canvasWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			int w = measureWidth(widthMeasureSpec);
			int h = measureHeight(heightMeasureSpec, w);

			setMeasuredDimension(w, h);
		} catch (Exception ex) {
			ex.printStackTrace();
			// After a failure, falls back to the default View measurement, so a dimension is still
			// set.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Provider and notes change together; this requests no redraw or remeasure.
	 */
	public void setProvider(Provider provider, ArrayList<Note> notes) {
		this.provider = provider;
		this.notes = notes;
	}

}
