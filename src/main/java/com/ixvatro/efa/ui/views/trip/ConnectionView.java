/*
 * Custom view that draws a connection's origin and destination as two text blocks, each with an
 * optional type icon and an optional header label, and sizes itself from that text. drawConnection
 * does both jobs: given a canvas it draws, and given null it only walks the same layout and
 * returns the bottom y, which measureHeight uses. Colors and text sizes are read once from a style
 * resource into two paints. The connection can be swapped later with setConnection, which the list
 * adapters do when recycling rows.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;

import com.ixvatro.common.R;
import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.Connection;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class ConnectionView extends MdvCustomView {
	private Connection connection = null;

	private boolean drawOdvIcons = true;

	private boolean drawLineHeader = false;

	private int lineHeaderOffset = 0;

	private Paint normalPaint;

	private Paint discreetPaint;

	private final int colorBold;

	private final int colorDiscreet;

	private final float fontSizeBold;

	private final float fontSizeDiscreet;

	public ConnectionView(Context context, AttributeSet attr) {
		super(context, attr);
		int style = attr.getStyleAttribute();

		// The style is read as an array resource by index: 0 and 1 are the bold and discreet
		// colors, and 2 and 3 their text sizes. Red, 20 and 16 are the fallbacks.
		TypedArray ar = context.getResources().obtainTypedArray(style);

		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		// This must run after the final fields are set, because the paints copy those colors and
		// sizes.
		initPaint();
	}

	public ConnectionView(Context context, Connection connection, int style) {
		super(context, null, style);
		this.connection = connection;

		TypedArray ar = context.getResources().obtainTypedArray(style);
		colorBold = ar.getColor(0, Color.RED);
		colorDiscreet = ar.getColor(1, Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();

		initPaint();
	}

	/**
	 * Returns the baseline of the last line drawn plus the bottom padding. On any exception it
	 * reports the error and returns the y reached so far.
	 */
	private int drawConnection(Canvas canvas, int width) {
		Log.v(ConnectionView.class.getSimpleName(), "ConnectionView.draw() with with " + width);

		int offX = 0;
		int x = getPaddingLeft();
		int y = getPaddingTop();

		try {

			// ascent is negative, so line height is -ascent + descent; for example, an ascent of
			// -15 and a descent of 4 give 19 pixels.
			int normalFontHeight = (int) (-normalPaint.ascent() + normalPaint.descent());
			int smallFontHeight = (int) (-discreetPaint.ascent() + discreetPaint.descent());

			offX = 0;

			if(drawLineHeader){
				if(canvas != null){
					float xOri = x;
					float yOri = y- normalPaint.ascent();
					String originText = getContext().getString(R.string.origin_header_text);
					canvas.drawText(originText, xOri, yOri, discreetPaint);
				}
			}

			if(drawOdvIcons){
				//first the from icon
				Bitmap fromIcon = ImageHelper.getBitmap(getContext(), connection.getOrigin().getType());
				if(fromIcon == null){
					ErrorReporter.getInstance().addCustomData("odv_type", connection.getOrigin().getType());
				} else {
					if(canvas != null){
						// Centers the icon on the middle of the first text line and nudges it 2
						// pixels down. Example: y of 15, ascent of -16 and a 20-pixel icon give 15
						// + 8 - 10 + 2 = 15.
						int top1 = (int) ((y- normalPaint.ascent()/2) - fromIcon.getHeight()/2) + 2;
						canvas.drawBitmap(fromIcon, x, top1, normalPaint);
					}
					// Name text starts 5 pixels right of the icon. A missing icon leaves offX at 0
					// and only records the odv type for crash reports.
					offX = fromIcon.getWidth() + 5;
				}
			}



			if(drawLineHeader)
				offX += lineHeaderOffset;

			// Moves y from the top of the line down to its baseline.
			y -= normalPaint.ascent();
			ArrayList<String> lines = TextHelper.wrapText(connection.getOrigin().getName(), normalPaint, width - offX);
			int realWidth = 0;
			for (int i = 0; i < lines.size(); i++) {
				String token = lines.get(i);

				// After the loop, realWidth holds the width of the last name line, which is where
				// the place name continues.
				realWidth = (int) normalPaint.measureText(token);

				if(canvas != null)
					canvas.drawText(token, x + offX, y, normalPaint);

				// y is only advanced between lines, so it ends on the last line's baseline and the
				// place name can share that line.
				if(i < lines.size() -1)
					y += normalFontHeight;
			}

			if(lines.size() > 0)
				offX += 10;

			// The place name is added only when it is present, differs from the name and the type
			// is not a postcode. A "loc" type uses the bold paint; other types use the discreet
			// one.
			if(connection.getOrigin().getPlaceName() != null && !connection.getOrigin().getPlaceName().equals(connection.getOrigin().getName()) && !connection.getOrigin().getType().equals(Odv.TYPE_ODV_POSTCODE)){

				Paint paint;
				if(getConnection().getOrigin().getType().equals("loc"))
					paint = normalPaint;
				else
					paint = discreetPaint;


				// The first wrapped line is drawn right after the name on the same baseline, in
				// the room left there. Later lines start at the name's left edge.
				lines = TextHelper.wrapText(connection.getOrigin().getPlaceName(), paint, width - offX - realWidth, width - offX);
				for (int i = 0; i < lines.size(); i++) {
					String token = lines.get(i);

					if(canvas != null){
						if(i == 0)
							canvas.drawText(token, x + offX + realWidth, y, paint);
						else
							canvas.drawText(token, x + offX, y, paint);
					}

					if(i < lines.size() -1)
						y += smallFontHeight;
				}
			}

			// Destination layout restarts at the left edge, so the origin's offsets do not carry
			// over.
			offX = 0;

			if(drawLineHeader){
				if(canvas != null){
					float xOri = x;
					float yOri = y+ normalFontHeight;
					String destinationText = getContext().getString(R.string.destination_header_text);
					canvas.drawText(destinationText, xOri, yOri, discreetPaint);
				}
			}

			if(drawOdvIcons){
				Bitmap toIcon = ImageHelper.getBitmap(getContext(), connection.getDestination().getType());
				if(toIcon == null){
					ErrorReporter.getInstance().addCustomData("odv_type", connection.getDestination().getType());
				} else {

					if(canvas != null){
						// The icon is centered on the next line, which starts normalFontHeight
						// below the current baseline, then nudged down 6 pixels.
						int top2 = (int) (y+ normalFontHeight/2) - toIcon.getHeight()/2;
						top2 += 6;
						canvas.drawBitmap(toIcon, x, top2, normalPaint);
					}
					offX = toIcon.getWidth() + 5;
				}
			}

			if(drawLineHeader)
				offX += lineHeaderOffset;

			// Moves to the destination's first baseline, one line below the last origin line.
			y += normalFontHeight;

			lines = TextHelper.wrapText(connection.getDestination().getName(), normalPaint, width - offX);
			realWidth = 0;
			for (int i = 0; i < lines.size(); i++) {
				String token = lines.get(i);

				realWidth = (int) normalPaint.measureText(token);

				if(canvas != null)
					canvas.drawText(token, x + offX, y, normalPaint);

				if(i < lines.size() -1)
					y += normalFontHeight;
			}

			if(lines.size() > 0)
				offX += 10;

			if(connection.getDestination().getPlaceName() != null && !connection.getDestination().getPlaceName().equals(connection.getDestination().getName()) && !connection.getDestination().getType().equals(Odv.TYPE_ODV_POSTCODE)){

				Paint paint;
				if(getConnection().getDestination().getType().equals("loc"))
					paint = normalPaint;
				else
					paint = discreetPaint;


				lines = TextHelper.wrapText(connection.getDestination().getPlaceName(), paint, width - offX - realWidth, width - offX);
				for (int i = 0; i < lines.size(); i++) {
					String token = lines.get(i);

					if(canvas != null){
						if(i == 0)
							canvas.drawText(token, x + offX + realWidth, y, paint);
						else
							canvas.drawText(token, x + offX, y, paint);
					}

					if(i < lines.size() -1)
						y += smallFontHeight;
				}
			}
			y+= getPaddingBottom();
		} catch (Exception ex){
			ErrorReporter.getInstance().handleException(ex);
		}

		return y;

	}

	public Connection getConnection() {
		return connection;
	}

	private void initPaint() {
		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		normalPaint.setColor(colorBold);
		normalPaint.setTextSize(fontSizeBold);
		normalPaint.setTextAlign(Paint.Align.LEFT);

		discreetPaint = new Paint();
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);


		String originHeader = getContext().getString(R.string.origin_header_text);
		String destinationHeader = getContext().getString(R.string.destination_header_text);


		// The header column is as wide as the wider of the two header texts plus half a container
		// margin, so origin and destination names line up after either header.
		lineHeaderOffset = (int)discreetPaint.measureText(originHeader);
		lineHeaderOffset = Math.max(lineHeaderOffset, (int)discreetPaint.measureText(destinationHeader));

		lineHeaderOffset += getResources().getDimension(R.dimen.container_margin_half);

	}

	private int measureHeight(int measureSpec, int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Measure the text
			result = drawConnection(null, width) + 5;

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
		}
		else {
			// Measure the text
			result = (int) normalPaint.measureText("abcdefgh") + getPaddingLeft() + getPaddingRight();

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
		try {


			// The right edge of the clip bounds is used as the width that text is wrapped into.
			int width = canvas.getClipBounds().right;
			drawConnection(canvas, width);
		} catch (Exception ex){
			Log.e("ConnectionView", "Exception while drawing: " + ex.toString());
		}



	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		try {

			int w = measureWidth(widthMeasureSpec);
			// Height depends on the measured width, so the width must be measured first.
			int h = measureHeight(heightMeasureSpec, w);

			setMeasuredDimension(w, h);
		} catch (Exception ex){
			ex.printStackTrace();
		}

	}

	/**
	 * This does not trigger a new layout or redraw; callers such as the list adapter request
	 * layout themselves.
	 */
	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	public boolean isDrawOdvIcons() {
		return drawOdvIcons;
	}

	public void setDrawOdvIcons(boolean drawOdvIcons) {
		this.drawOdvIcons = drawOdvIcons;
	}

	public boolean isDrawLineHeader() {
		return drawLineHeader;
	}

	public void setDrawLineHeader(boolean drawLineHeader) {
		this.drawLineHeader = drawLineHeader;
	}

}
