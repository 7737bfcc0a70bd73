/*
 * Draws one favorite as a row: a type icon at the left, the label wrapped in the bold paint, the
 * place name in the discreet paint continuing after the label's last line, and a filled or empty
 * star at the right by pin state. drawOdv serves both measuring, with a null canvas, and painting,
 * so measured height and painted layout come from one computation. Touches near the right edge go
 * to a ToggleFavoriteListener; other touches reach the default handling.
 */
package com.ixvatro.efa.ui.views.odv;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;
import com.ixvatro.efa.profile.FavoriteOdv;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class FavoriteOdvView extends MdvCustomView{

    private final Bitmap emptyFavoriteImage;
    private final Bitmap filledFavoriteImage;

    /**
     * FavoriteOdvListAdapter hands one listener to every row and also calls onLongPressed from its
     * gesture detector.
     */
    public interface ToggleFavoriteListener{
        public void onStateToggled(FavoriteOdvView v, boolean newPinState);

        public void onLongPressed(FavoriteOdvView v);
    }

	private FavoriteOdv odv=null;
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;

	private Paint textPaint;
	private Paint placePaint;
	private ToggleFavoriteListener toggleFavoriteListener=null;

	private Bitmap icon;


	/**
	 * The style attribute of the XML is read as an array resource: entries 0 and 1 are colors
	 * falling back to red, 2 and 3 dimensions falling back to 20 and 16. No favorite is set here,
	 * so no entry content is drawn until setOdv is called.
	 */
	public FavoriteOdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		int style = attrs.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);

		colorBold=ar.getColor(0, Color.RED);
		colorDiscreet=ar.getColor(1, Color.RED);
		fontSizeBold=ar.getDimension(2, 20);
		fontSizeDiscreet=ar.getDimension(3, 16);
		ar.recycle();

		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");

        initPaint();

	}

	public FavoriteOdvView(Context context, FavoriteOdv odv, int defStyle) {
		super(context,null, defStyle);
		this.context=context;

		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		colorBold=ar.getColor(0, Color.RED);
		colorDiscreet=ar.getColor(1, Color.RED);
		fontSizeBold=ar.getDimension(2, 20);
		fontSizeDiscreet=ar.getDimension(3, 16);
		ar.recycle();


		// setOdv reads the context field, so it must follow that assignment.
		this.setOdv(odv);

		emptyFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_off");
		filledFavoriteImage = ImageHelper.getBitmap(getContext(), "textbox_fav_on");

        initPaint();
	}

	/**
	 * Draws the entry onto the canvas, or only measures it if canvas is null.
	 * Returns the resulting height.
	 */
	protected int drawOdv(Canvas canvas,int canvasWidth) {
		int x = getPaddingLeft();
		int y = getPaddingTop();

		int availableWidth = canvasWidth-getPaddingLeft();
		int paddingRight = getPaddingRight();

		try {

			// Usable width is the canvas width minus both paddings; a 480 wide row with padding 10
			// leaves 460.
			int width=availableWidth-paddingRight;



			// One line height, taken from the bold paint, spaces the place name's lines as well as
			// the label's.
			int lineHeight = (int)(-textPaint.ascent()+ textPaint.descent());

			// Width of the icon slot: 40, or 60 on high-density and 30 on low-density screens.
			int iconWidth=40;

			if (this.getContext().getResources().getDisplayMetrics().densityDpi==DisplayMetrics.DENSITY_HIGH){
				iconWidth=60;
			}

			if (this.getContext().getResources().getDisplayMetrics().densityDpi==DisplayMetrics.DENSITY_LOW){
				iconWidth=30;
			}

			if (icon!=null) {
				x+=iconWidth+10;
			} else {
				if (odv.getType().equals(Odv.TYPE_HEADER)) {
					x+=3;
				}
			}


			y+=lineHeight;
			// Two icon widths are subtracted from the wrap width; at default density 460 leaves
			// 380 for the label.
			ArrayList<String> lines = TextHelper.wrapText(odv.getLabel(),textPaint,width-iconWidth*2);
			int offX=0;
			for (int i=0;i<lines.size();i++) {
				if (canvas!=null) {
					canvas.drawText(lines.get(i), x, y, textPaint);
				}
				if (i<lines.size()-1) {
					y+=lineHeight;
				} else {
					// offX marks where the label's last line ends, plus a gap of 10, so the place
					// name can continue on that line.
					offX=(int)textPaint.measureText(lines.get(i))+10;
				}
			}

			if (!this.odv.getPlaceName().equals(getOdv().getName())) {

				// The wrap gets two widths, the room left after the label's last line and the full
				// label width, e.g. 230 and 380 when offX is 150.
				lines = TextHelper.wrapText(odv.getPlaceName(),placePaint,width-iconWidth*2-offX,width-iconWidth*2);
				for (int i=0;i<lines.size();i++) {
					if (canvas!=null) {
						canvas.drawText(lines.get(i), x+offX, y, placePaint);
					}
					if (i<lines.size()-1) {
						y+=lineHeight;
						offX=0;
					} else {
						offX=(int)textPaint.measureText(lines.get(i));
					}
				}
			}



            // From here y is the row's full height and is what drawOdv returns.
            y+=getPaddingBottom();

            if (icon!=null){
				if (canvas!=null){
					// Contact icons wider than the slot are scaled into an iconWidth square; other
					// icons keep their own size, centred in the slot.
					if (this.getOdv().getType().equals(Odv.TYPE_ODV_CONTACT) && icon!=null && icon.getWidth()>iconWidth) {
						Rect source = new Rect();
						source.left=0;
						source.top=0;

						source.bottom=icon.getHeight();
						source.right=icon.getWidth();

						Rect dest = new Rect();
						// Centred on half the row height plus 3: paddingTop 10, y 60 and iconWidth
						// 40 give 10+30-20+3 = 23.
						dest.top=getPaddingTop()+y/2-iconWidth/2+3;
						dest.left=getPaddingLeft()+1;
						dest.bottom=dest.top+iconWidth;
						dest.right=dest.left+iconWidth;
						canvas.drawBitmap(icon, null, dest, textPaint);
					}else{
						int left = getPaddingLeft()+iconWidth/2-icon.getWidth()/2;
						// With both paddings 10, y 60 and a 32 high icon, top is 10-10+30-16 = 14.
						int top = -getPaddingBottom()+getPaddingTop()+y/2-icon.getHeight()/2 ;
						canvas.drawBitmap(icon, left, top, textPaint);
					}

				}
				x+=icon.getWidth()+10;
			}

            // The star's right edge sits paddingRight inside the text width, and the star is
            // centred on half the row height.
            if (odv.isPinned()){
                if (canvas!=null)
                    canvas.drawBitmap(filledFavoriteImage,width-getPaddingRight()-filledFavoriteImage.getWidth(),y/2-filledFavoriteImage.getHeight()/2,null);
            }else{
                if (canvas!=null)
                    canvas.drawBitmap(emptyFavoriteImage,width-getPaddingRight()-emptyFavoriteImage.getWidth(),y/2-emptyFavoriteImage.getHeight()/2,null);
            }

		} catch (Exception e) {
            // Failures go to the ACRA error reporter and the height reached so far is returned, so
            // a failing entry yields a shorter row instead of a crash.
            ErrorReporter.getInstance().handleException(e);
        }


		return y;
	}


	public FavoriteOdv getOdv() {
		return this.odv;
	}

    public ToggleFavoriteListener getToggleFavoriteListener() {
        return toggleFavoriteListener;
    }

	protected void initPaint() {
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(colorBold);
		textPaint.setTextSize(fontSizeBold);

		placePaint = new Paint();
		placePaint.setAntiAlias(true);
		placePaint.setColor(colorDiscreet);
		placePaint.setTextSize(fontSizeDiscreet);
	}


	/**
	 * EXACTLY takes the given size; otherwise the height is a dry run of drawOdv at the measured
	 * width plus 5, capped under AT_MOST.
	 */
	private int measureHeight(int measureSpec,int width) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {

			result = specSize;
		} else {
			result=drawOdv(null,width)+5;
			if (specMode == MeasureSpec.AT_MOST) {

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
			result = specSize;
		} else {
			// Without an exact width, the natural width is that of eight sample characters plus
			// padding, not of the entry's text.
			result=(int)textPaint.measureText("abcdefgh")+getPaddingLeft()+getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int canvasWidth = canvas.getWidth();
		drawOdv(canvas,canvasWidth);
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;

		try {
			// Width comes first because the height depends on how the text wraps at that width.
			width=measureWidth(widthMeasureSpec);
			int height=measureHeight(heightMeasureSpec,width);
			setMeasuredDimension(width,height);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}


    /**
     * The star band starts 30 plus the star's width from the right edge: on a 480 wide view with a
     * 40 wide star, any x above 410 counts.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // touches on the favorite icon at the right edge toggle the pin state
        if (event.getX()>getWidth()-filledFavoriteImage.getWidth()-30){
            // With a listener, other events in the star area are consumed, so they do not reach
            // the default handling or the row click.
            if (event.getAction()!=MotionEvent.ACTION_DOWN){
                return toggleFavoriteListener != null || super.onTouchEvent(event);
            }
            if (toggleFavoriteListener!=null){
                // The new pin state is passed. This view does not change it, so the listener
                // must update the favorite before the redraw shows it.
                toggleFavoriteListener.onStateToggled(this,!odv.isPinned());
                this.postInvalidate();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * The icon is looked up by the entry's type name, and drawOdv shifts the text right only when
     * a bitmap came back.
     */
    public void setOdv(FavoriteOdv odv) {
		this.odv = odv;
		icon=ImageHelper.getBitmap(context, odv.getType());
	}


    public void setToggleFavoriteListener(ToggleFavoriteListener l) {
        this.toggleFavoriteListener = l;
    }
}
