/*
 * Draws one transit line's status: the line icon and wrapped name, a disruption-notes row with an
 * icon chosen by priority, a community-reports row, and a favorite star at the right edge. Touches
 * in a strip along the right edge go to a listener as a request to flip the favorite flag. A
 * single routine, drawLineStatus, does both layout and painting. onMeasure calls it with a null
 * canvas to get the height, and onDraw calls it with the real canvas, so the measured and painted
 * heights stay in step. Colors and text sizes are read from a resource array in the constructor,
 * and the paints are then built from them.
 */
package com.ixvatro.efa.ui.views.disruption;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Note;

import java.util.ArrayList;

public class LineStatusView extends MdvCustomView {

	/**
	 * Callback for taps on the favorite strip; it receives the negation of the current favorite
	 * flag.
	 */
	public interface ToggleLineStatusListener {

		public void onStateToggled(LineStatusView view, boolean newState);

	}

	private ToggleLineStatusListener listener = null;

	private LineStatus lineStatus;

	private final int colorBold;
	private final int colorDiscreet;

	private final float fontSizeBold;
	private final float fontSizeDiscreet;

	private final Bitmap emptyFavoriteImage;
	private final Bitmap filledFavoriteImage;

	private Paint textPaint;
	private Paint directionPaint;

	public LineStatusView(final Context context, LineStatus lineStatus, int defStyle) {
		super(context);
		this.lineStatus = lineStatus;

		// defStyle is an array resource id, and its entries are read by position: 0 bold color, 1
		// discreet color, 2 bold text size, 3 discreet text size. If an entry is missing, red, 20
		// and 16 are used.
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);

		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);

		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		// Both star images are loaded once here. onTouchEvent sizes the tap strip by the filled
		// image's width, even while the empty one is shown.
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");

		initPaint();

	}

	/**
	 * Lays out, and paints when canvas is non-null, returning the total height in pixels. y tracks
	 * the text baseline: it starts one font height below the top padding and moves down one height
	 * per drawn line. With a null canvas only the coordinates advance.
	 */
	private int drawLineStatus(Canvas canvas, int width) {
		int x = getPaddingLeft();
		int y = getPaddingTop();

		// Ascent is negative, so it is negated to get the full height. This bold-paint height also
		// spaces the discreet rows below.
		final int normalFontHeight = (int) (-this.textPaint.ascent() + this.textPaint.descent());

		Bitmap favs = null;
		if (this.lineStatus.isFavorite()) {
			favs = this.filledFavoriteImage;
		} else {
			favs = this.emptyFavoriteImage;
		}

		y += normalFontHeight;

		Bitmap icon = ImageHelper.getLineIcon(getContext(), this.lineStatus.getLine().getName(), null,
				this.lineStatus.getLine().getMotType());

		if (icon != null) {
			if (canvas != null) {
				// Centers the icon on the first text line, nudged down 2px. For example, with top
				// padding 0, a font height of 24 and a 20px icon: y is 24 and iconY is 24 - 12 -
				// 10 + 2 = 4.
				int iconY = (y - normalFontHeight / 2 - icon.getHeight() / 2) + 2;
				canvas.drawBitmap(icon, x, iconY, null);
			}

			x += icon.getWidth() + 10;
		}

		ArrayList<String> lines = TextHelper.wrapText(this.lineStatus.getLine().getName(), this.textPaint, width - x);

		for (int i = 0; i < lines.size(); i++) {
			if (canvas != null) {
				canvas.drawText(lines.get(i), x, y, this.textPaint);
			}
			y += normalFontHeight;
			// Only the first wrapped line sits beside the icon; every later line restarts at the
			// left padding.
			x = getPaddingLeft();
		}

		// The notes row appears when there are notes, or when there are no reports at all, so a
		// line with neither still shows a zero count. A line with only reports skips this row.
		if (this.lineStatus.getNotes().size() > 0 || this.lineStatus.getReports() == null
				|| this.lineStatus.getReports().size() == 0) {

			Bitmap b = null;
			// For example, a most-important note with priority "HIGH" loads
			// "network_disruption_high". If that image is absent, the code falls back to the
			// generic disruption image, then to "realtime_notify".
			Note n = Note.getMostImportantNote(this.lineStatus.getNotes());

			if (n != null) {
				b = ImageHelper.getBitmap(getContext(), "network_disruption_" + n.getPriority().toLowerCase());
			}
			if (b == null) {
				b = ImageHelper.getBitmap(getContext(), "network_disruption");
				if (b == null) {
					b = ImageHelper.getBitmap(getContext(), "realtime_notify");
				}
			}

			if (canvas != null) {
				// The icon's bottom edge sits on the text baseline.
				canvas.drawBitmap(b, x, y - b.getHeight(), this.directionPaint);
			}
			x += b.getWidth() + 5;

			String text = this.lineStatus.getNotes().size() + " " + I18n.get("Disruptions");
			lines = TextHelper.wrapText(text, this.directionPaint, width - x, width - 20);

			for (int i = 0; i < lines.size(); i++) {
				if (canvas != null) {
					canvas.drawText(lines.get(i), x, y, this.directionPaint);
				}
				y += normalFontHeight;
				x = getPaddingLeft();
			}
		}

		if (this.lineStatus.getReports() != null && this.lineStatus.getReports().size() > 0) {

			Bitmap b = ImageHelper.getBitmap(getContext(), "community_disruption");

			if (canvas != null) {
				canvas.drawBitmap(b, x, y - b.getHeight(), this.directionPaint);
			}
			x += b.getWidth() + 5;

			String text = this.lineStatus.getReports().size() + " " + I18n.get("CommunityReportsAvailableWarning");
			lines = TextHelper.wrapText(text, this.directionPaint, width - x, width - 20);

			for (int i = 0; i < lines.size(); i++) {
				if (canvas != null) {
					canvas.drawText(lines.get(i), x, y, this.directionPaint);
				}
				y += normalFontHeight;
				x = getPaddingLeft();
			}
		}

		// Each loop leaves y one height past the last baseline. Stepping back and adding the
		// bottom padding makes y the content's bottom edge.
		y -= normalFontHeight;
		y += getPaddingBottom();

		if (canvas != null) {
			// The star is right-aligned inside the padding and centered on half the total height.
			// For example, with y = 100 and a 24px star, its top is 50 - 12 = 38.
			canvas.drawBitmap(favs, (width - favs.getWidth()) - getPaddingRight(), (y / 2) - (favs.getHeight() / 2),
					null);
		}

		return y;
	}

	public LineStatus getLineStatus() {
		return this.lineStatus;
	}

	public ToggleLineStatusListener getListener() {
		return this.listener;
	}

	/**
	 * Must run after the color and size fields are set, because the paints take those values when
	 * they are created here.
	 */
	protected void initPaint() {

		this.textPaint = new Paint();
		this.textPaint.setAntiAlias(true);
		this.textPaint.setColor(this.colorBold);
		this.textPaint.setTextSize(fontSizeBold);

		this.directionPaint = new Paint();
		this.directionPaint.setAntiAlias(true);
		this.directionPaint.setColor(this.colorDiscreet);
		this.directionPaint.setTextSize(fontSizeDiscreet);
	}

	/**
	 * Uses the exact size when told to. Otherwise it uses the laid-out height plus 5, capped under
	 * AT_MOST. The content is wrapped to the width measured just before.
	 */
	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the drawn content without a canvas
			result = drawLineStatus(null, width) + 5;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	/**
	 * The natural width is only the line name in the bold paint plus the horizontal padding; the
	 * icon, the rows and the star are not counted.
	 */
	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = (int) this.textPaint.measureText(this.lineStatus.getLine().getName()) + getPaddingLeft()
					+ getPaddingRight();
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

		// Content is wrapped to the clip rectangle's right edge, not to getWidth().
		final int canvasWidth = canvas.getClipBounds().right;
		drawLineStatus(canvas, canvasWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Exceptions thrown while measuring are printed and not rethrown.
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
		boolean consumed = false;

		// The strip spans the star's width plus 20px from the right edge. Touches to its left go
		// straight to the default handling.
		if (event.getX() > this.getWidth() - this.filledFavoriteImage.getWidth() - 20) {
			// With a listener, other events in the strip are consumed so they do not reach the
			// default handling. Without one, every event falls through to it.
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
				consumed = this.listener != null;
			} else if (this.listener != null) {
				// The listener gets the new favorite flag; this view does not change it.
				this.listener.onStateToggled(this, !this.lineStatus.isFavorite());
				// If the listener updated the LineStatus this view holds, the redraw shows the new
				// star.
				postInvalidate();
				consumed = true;
			}

		}

		if (!consumed) {
			consumed = super.onTouchEvent(event);
		}

		return consumed;
	}

	/**
	 * Only swaps the model; no remeasure or redraw is requested here.
	 */
	public void setLineStatus(LineStatus lineStatus) {
		this.lineStatus = lineStatus;
	}

	public void setListener(ToggleLineStatusListener listener) {
		this.listener = listener;
	}
}
