/*
 * Draws one favorite connection as two stacked blocks, origin and then destination, plus a star on
 * the right that shows whether the connection is pinned. Each block shows an icon chosen by the
 * stop's type, the wrapped stop name, and an optional place name that continues on the name's last
 * line. One layout routine serves both measuring (with a null canvas, returning only the height)
 * and drawing, so onMeasure and onDraw work out the same geometry. Colors and font sizes come from
 * the style and are copied into two paints. A touch in the right strip reports the pinned state to
 * the toggle listener and requests a redraw.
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
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteConnection;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class FavoriteConnectionView extends MdvCustomView {
	
	private FavoriteConnection connection = null;
	private Paint normalPaint;
	private Paint discreetPaint;
	
	// attributes read from the style
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;

	/**
	 * Star bitmaps for the unpinned and pinned states; the filled one's width is reserved on the
	 * right of the text and sets the touch strip's width.
	 */
	private final Bitmap emptyFavoriteImage;
	private final Bitmap filledFavoriteImage;
	private ToggleFavoriteListener toggleFavoriteListener = null;

	public FavoriteConnectionView(Context context, AttributeSet attrs) {		
		super(context, attrs);

		// Zero means the XML gave no style attribute, and then every value falls back to red with
		// sizes of 20 and 16.
		int defStyle = attrs.getStyleAttribute();

		// Indices 0 to 3 of the style array are the bold color, the discreet color, the bold size
		// and the discreet size, in that order.
		TypedArray ar =
			defStyle != 0 ? context.getResources().obtainTypedArray(defStyle) : null;

		colorBold = ar != null ? ar.getColor(0,Color.RED) : Color.RED;
		colorDiscreet = ar != null ? ar.getColor(1,Color.RED) : Color.RED;
		fontSizeBold = ar != null ? ar.getDimension(2, 20) : 20;
		fontSizeDiscreet = ar != null ? ar.getDimension(3, 16) : 16;
		if (ar != null)
			ar.recycle();
		

		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage =  ImageHelper.getBitmap(getContext(), "textbox_fav_on");
		
		// Must run after the final fields are set, because it copies them into the paints.
		initPaint();		
	}

	/**
	 * Builds the view from code; defStyle must be a real array resource here, because it is read
	 * without a zero check.
	 */
	public FavoriteConnectionView(Context context, FavoriteConnection connection, int defStyle) {
		super(context, null, defStyle);
		this.connection = connection;

		TypedArray ar =
			context.getResources().obtainTypedArray(defStyle);

		colorBold = ar.getColor(0,Color.RED);
		colorDiscreet = ar.getColor(1,Color.RED);
		fontSizeBold = ar.getDimension(2, 20);
		fontSizeDiscreet = ar.getDimension(3, 16);
		ar.recycle();
		
		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");
		
		initPaint();				
	}
		
	// Draws the connection when a canvas is given; always returns the height needed.
	private int drawConnection(Canvas canvas, int width) {
		
		final int paddingL = getPaddingLeft();
		final int paddingT = getPaddingTop();
		
		final int paddingB = getPaddingBottom();
		// Text width leaves room for the star, for example 480 - 10 - 10 - 40 = 420.
		final int textWidth = width - paddingL - getPaddingRight() - filledFavoriteImage.getWidth();
				
		int y = paddingT;		
		
		try {
		
			int odvImageWidth = 0;
	
			Bitmap image = null;
						
			// Ascent is negative, so negating it and adding descent gives the full height of one
			// line.
			final int lineHeight = (int)(-normalPaint.ascent() + normalPaint.descent());
			final int discreetLineHeight = (int)(-discreetPaint.ascent() + discreetPaint.descent());

			float correctionFactorE240 = 0;
			if(getContext().getResources().getDisplayMetrics().densityDpi == 240) {
				correctionFactorE240 = 0;
			}

			float correctionFactorE120 = 0;
			if(getContext().getResources().getDisplayMetrics().densityDpi == 120) {
				correctionFactorE120 = 0;
			}
			
			
			// The icon is looked up by the stop's type; when none exists, the type is logged as
			// custom data and the text starts at the left padding.
			image = ImageHelper.getBitmap(getContext(), getConnection().getOrigin().getType());
			if(image == null) {
				ErrorReporter.getInstance().addCustomData("odv_type", getConnection().getOrigin().getType());
			}
			else {
								
				if (canvas != null) {
					// Centers the icon on the middle of the first line; with y = 10, ascent = -20
					// and an icon 30 high, this gives 10 + 10 - 15 + 2 = 7.
					final int yOffset = (int)(y - (normalPaint.ascent() / 2) - (image.getHeight() / 2)) + 2;
					canvas.drawBitmap(image, paddingL, yOffset, normalPaint);
				}
				
				// Leaves a 5px gap between the icon and the text.
				odvImageWidth = image.getWidth() + 5;
			}
			
			// Moves y from the top edge down to the first line's baseline.
			y -= normalPaint.ascent();
			int lastX = 0;
			
			ArrayList<String> segments = TextHelper.wrapText(getConnection().getOrigin().getName(), normalPaint, textWidth - odvImageWidth);
			
			for (int i = 0; i < segments.size(); i++) {
				String segment = segments.get(i);
				
				// After the loop, lastX holds the width of the name's last line, so the place name
				// can start right after it.
				lastX = (int)normalPaint.measureText(segment);
				if (canvas != null) {
					canvas.drawText(segment, paddingL + odvImageWidth, y, normalPaint);
				}
				
				// y advances only between lines, so it ends on the baseline of the last name line.
				if (i < segments.size() - 1)
					y += lineHeight;
			}
			
			// Adds a 10px gap before the place name whenever a name was drawn.
			if (segments.size() > 0) {
				odvImageWidth += 10;
			}
			
			// The place name is shown only when it exists, differs from the name, and the stop is
			// not of the postcode type.
			if (getConnection().getOrigin().getPlaceName() != null && !getConnection().getOrigin().getPlaceName().equals(getConnection().getOrigin().getName()) && !getConnection().getOrigin().getType().equals(Odv.TYPE_ODV_POSTCODE)) {
				Paint p;
				// Stops of type "loc" show their place name in the bold paint.
				if(getConnection().getOrigin().getType().equals("loc")) {
					p = normalPaint;
				}
				else {
					p = discreetPaint;
				}
				
				// The first piece must fit the space left after the name's last line, and later
				// pieces get the full width; for example, 420 - 55 - 200 = 165, then 365.
				segments = TextHelper.wrapText(getConnection().getOrigin().getPlaceName(), p, textWidth - odvImageWidth - lastX, textWidth - odvImageWidth);
				
				for (int i = 0; i < segments.size(); i++) {
					String segment = segments.get(i);				
					if (canvas != null) {
						if (i == 0) {
							// The first piece continues on the same baseline as the name; later
							// pieces start at the text's left edge.
							canvas.drawText(segment, paddingL + odvImageWidth + lastX, y, p);
						} else {
							canvas.drawText(segment, paddingL + odvImageWidth, y, p);
						}
					}
					if (i < segments.size() - 1)
						y += discreetLineHeight;
				}
			}
			
			// Reset, so that destination text starts at the left padding if the destination has no
			// icon.
			odvImageWidth = 0;
			
			image = ImageHelper.getBitmap(getContext(), getConnection().getDestination().getType());
			if(image == null) {
				ErrorReporter.getInstance().addCustomData("odv_type", getConnection().getDestination().getType());				
			}
			else {
				int yOffset;
				if (canvas != null) {					
					// Placed from the origin's last baseline, before y moves down to the
					// destination line.
					yOffset =  y + lineHeight / 2 - (image.getHeight() / 2) + 6;
					canvas.drawBitmap(image, paddingL, yOffset, normalPaint);
				}

				odvImageWidth = image.getWidth() + 5;
			}
					
			// One line down to the destination's first baseline.
			y += lineHeight;
			
			segments = TextHelper.wrapText(getConnection().getDestination().getName(), normalPaint, textWidth - odvImageWidth);
			// Cleared so that lastX measures only the destination name.
			lastX = 0;
			
			for (int i = 0; i < segments.size(); i++) {
				String segment = segments.get(i);
				
				lastX = (int)normalPaint.measureText(segment);
				if (canvas != null) {
					canvas.drawText(segment, paddingL + odvImageWidth, y, normalPaint);
				}
				
				if (i < segments.size() - 1)
					y += lineHeight;
			}

			if (segments.size() > 0) {
				odvImageWidth += 10;
			}
			
			if (getConnection().getDestination().getPlaceName() != null && !getConnection().getDestination().getPlaceName().equals(getConnection().getDestination().getName()) && !getConnection().getDestination().getType().equals(Odv.TYPE_ODV_POSTCODE)) {
				Paint p;
				if(getConnection().getDestination().getType().equals("loc")) {
					p = normalPaint;
				}
				else {
					p = discreetPaint;					
				}
				
				segments = TextHelper.wrapText(getConnection().getDestination().getPlaceName(), p, textWidth - odvImageWidth - lastX, textWidth - odvImageWidth);

				for (int i = 0; i < segments.size(); i++) {
					String segment = segments.get(i);				
					if (canvas != null) {
						if (i == 0) {
							canvas.drawText(segment, paddingL + odvImageWidth + lastX, y, p);
						} else {
							canvas.drawText(segment, paddingL + odvImageWidth, y, p);
						}
					}
					if (i < segments.size() - 1)
						y += discreetLineHeight;
				}
			}

			// Adding the bottom padding turns y into the height returned for measuring.
			y += paddingB;
			
			// The star is right-aligned inside the right padding and centered on half the content
			// height.
			if(getConnection().isPinned()) {
				if (canvas != null) {
					canvas.drawBitmap(filledFavoriteImage, width - getPaddingRight() - filledFavoriteImage.getWidth(), y / 2 - filledFavoriteImage.getHeight() / 2, null);
				}
			}
			else {
				if (canvas != null) {
					canvas.drawBitmap(emptyFavoriteImage, width - getPaddingRight() - filledFavoriteImage.getWidth(), y / 2 - emptyFavoriteImage.getHeight() / 2, null);
				}				
			}
			
		}
		catch(Exception e) {
			// Any failure is reported, and the height reached so far is still returned.
			ErrorReporter.getInstance().handleException(e);
		}
		
		return y;
	}

	public FavoriteConnection getConnection() {
		return connection;
	}
	
	public ToggleFavoriteListener getToggleFavoriteListener() {
		return toggleFavoriteListener;
	}
	
	private void initPaint()
	{
		normalPaint = new Paint();
		normalPaint.setAntiAlias(true);
		normalPaint.setColor(colorBold);
		normalPaint.setTextSize(fontSizeBold);
		normalPaint.setTextAlign(Paint.Align.LEFT);
		
		discreetPaint = new Paint();
		discreetPaint.setAntiAlias(true);
		discreetPaint.setColor(colorDiscreet);
		discreetPaint.setTextSize(fontSizeDiscreet);
	}
	
	private int measureHeight(final int measureSpec, int width) {
		
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Measure the content by a dry run of the drawing
			result = drawConnection(null, width) + 5;

			// In AT_MOST mode the content height is capped at the size offered.
			if (specMode == MeasureSpec.AT_MOST)
			{
				// Respect AT_MOST value if that was what is called for by
				// measureSpec
				result = Math.min(result, specSize);
			}
		}
		return result;
	}
		
	private int measureWidth(final int measureSpec) {
		// Without an exact size, the width is eight sample characters in the bold paint plus the
		// horizontal padding.
		int result = 0;
		final int specMode = MeasureSpec.getMode(measureSpec);
		final int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY)
		{
			// We were told how big to be
			result = specSize;
		}
		else
		{
			// Measure the text
			result = (int)normalPaint.measureText("abcdefgh") + getPaddingLeft() + getPaddingRight();

			if (specMode == MeasureSpec.AT_MOST)
			{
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
			// The width comes from the clip's right edge, so the text wraps to the visible area.
			final int width = canvas.getClipBounds().right;
			
			drawConnection(canvas, width);
		} catch(Exception ex) {
			Log.e("ConnectionView", "Exception while drawing: " + ex.toString());
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, final int heightMeasureSpec) {
		
		try {
			final int w = measureWidth(widthMeasureSpec);
			// The height depends on the width just measured, because the text wrapping depends on
			// it.
			final int h = measureHeight(heightMeasureSpec, w);
			setMeasuredDimension(w, h);				

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// The touch target is the right strip as wide as the star plus 20px. With a listener, other
		// actions there are consumed so they do not reach the normal click handling.
		if(event.getX() > getWidth() - filledFavoriteImage.getWidth() - 20) {
			// Only ACTION_DOWN triggers the toggle; it passes the pinned flag as it is before any
			// change, and postInvalidate redraws the star.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if(toggleFavoriteListener != null) {
					toggleFavoriteListener.onStateToggled(this, connection.isPinned());
					postInvalidate();
					return true;
				}
				else {
					return super.onTouchEvent(event);
				}
			}
			else {
				// With a listener set, other touches in the strip are consumed so they do not
				// reach normal click handling.
				return toggleFavoriteListener != null || super.onTouchEvent(event);
			}
		} else {
			return super.onTouchEvent(event);
		}		
	}
	
	public void setConnection(FavoriteConnection connection) {
		this.connection = connection;
	}
	
	public void setToggleFavoriteListener(ToggleFavoriteListener toggleFavoriteListener) {
		this.toggleFavoriteListener = toggleFavoriteListener;
	}
	
	/**
	 * Callbacks for the star; onStateToggled receives the state the toggle started from.
	 */
	public interface ToggleFavoriteListener {
		public abstract void onLongPressed(FavoriteConnectionView view);
		public abstract void onStateToggled(FavoriteConnectionView view, boolean stateToggledFrom);
	}
}
