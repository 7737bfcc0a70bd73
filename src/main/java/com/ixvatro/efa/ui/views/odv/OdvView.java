/*
 * Draws one search result as a row: an icon, the name wrapped in the bold paint and, when it adds
 * something, the place name in the discreet paint continuing after the name's last line. drawOdv
 * both measures, with a null canvas, and paints, so height and drawing share one computation.
 * Unlike the favorite row it draws no star, and its natural width follows the name and icon.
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

import com.ixvatro.common.ui.views.MdvCustomView;
import com.ixvatro.common.util.ImageHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class OdvView extends MdvCustomView{
	private Odv odv=null;
	private final Context context;
	private final int colorBold;
	private final int colorDiscreet;
	private final float fontSizeBold;
	private final float fontSizeDiscreet;
	private Paint textPaint;
	private Paint placePaint;

	private Bitmap icon;


	/**
	 * Colors and sizes come from the style attribute read as an array resource, entries 0 to 3,
	 * with red, 20 and 16 as fallbacks; odv stays null until setOdv is called.
	 */
	public OdvView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context=context;
		int style = attrs.getStyleAttribute();
		TypedArray ar = context.getResources().obtainTypedArray(style);
		
		colorBold=ar.getColor(0, Color.RED);
		colorDiscreet=ar.getColor(1, Color.RED);
		fontSizeBold=ar.getDimension(2, 20);
		fontSizeDiscreet=ar.getDimension(3, 16);
		ar.recycle();
		
		initPaint();
	}

	public OdvView(Context context, Odv odv,int defStyle) {
		super(context,null, defStyle);
		this.context=context;
		
		TypedArray ar = context.getResources().obtainTypedArray(defStyle);
		colorBold=ar.getColor(0, Color.RED);
		colorDiscreet=ar.getColor(1, Color.RED);
		fontSizeBold=ar.getDimension(2, 20);
		fontSizeDiscreet=ar.getDimension(3, 16);
		ar.recycle();
		

		// setOdv reads the context field, which is assigned just above.
		this.setOdv(odv);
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

			
			int width=availableWidth-paddingRight;



			int lineHeight = (int)(-textPaint.ascent()+ textPaint.descent());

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
			// The name is wrapped with two icon widths kept free; at default density and 460 of
			// text width that leaves 380.
			ArrayList<String> lines = TextHelper.wrapText(odv.getName(),textPaint,width-iconWidth*2);
			int offX=0;
			for (int i=0;i<lines.size();i++) {
				if (canvas!=null) {
					canvas.drawText(lines.get(i), x, y, textPaint);
				}
				if (i<lines.size()-1) {
					y+=lineHeight;
				} else {
					offX=(int)textPaint.measureText(lines.get(i))+10;
				}
			}

			// The place name is skipped when missing, when equal to the name, or for postcode
			// entries.
			if (this.odv.getPlaceName()!=null && !this.odv.getPlaceName().equals(getOdv().getName()) && !this.getOdv().getType().equals(Odv.TYPE_ODV_POSTCODE)) {

				// The wrap gets two widths, the room after the name's last line and the full
				// width, e.g. 230 and 380 when offX is 150.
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
			// Bottom padding is added before the icon is placed because the icon's centre is taken
			// from half of y.
			y+=getPaddingBottom();
			if (icon!=null){
				if (canvas!=null){
					// Contact icons wider than the slot are scaled into an iconWidth square at the
					// left padding; others keep their size and are centred in the slot.
					if (this.getOdv().getType().equals(Odv.TYPE_ODV_CONTACT) && icon!=null && icon.getWidth()>iconWidth) {
						Rect source = new Rect();
						source.left=0;
						source.top=0;

						source.bottom=icon.getHeight();
						source.right=icon.getWidth();

						Rect dest = new Rect();
						dest.top=getPaddingTop()+y/2-iconWidth/2+3;
						dest.left=getPaddingLeft();
						dest.bottom=dest.top+iconWidth;
						dest.right=dest.left+iconWidth;
						canvas.drawBitmap(icon, null, dest, textPaint);
					}else{
						int left = getPaddingLeft()+iconWidth/2-icon.getWidth()/2;
						int top = -getPaddingBottom()+getPaddingTop()+y/2-icon.getHeight()/2 ;
						canvas.drawBitmap(icon, left, top, textPaint);
					}
				}
				x+=icon.getWidth()+10;
			}

			// This second bottom padding comes after the icon is placed, so it only enlarges the
			// returned height: with padding 5 the row ends 10 below the last text line.
			y+=getPaddingBottom();


		} catch (Exception e) {
            // Errors go to the ACRA error reporter and the height reached so far is returned.
            ErrorReporter.getInstance().handleException(e);
		}
		
		
		return y;
	}



	public Odv getOdv() {
		return this.odv;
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
			// Natural width is the name's single-line width plus padding and, with an icon, the
			// icon's width plus 10: a 200 wide name and a 32 wide icon with no padding give 242.
			result=(int)textPaint.measureText(odv.getName())+getPaddingLeft()+getPaddingRight();
			if (icon!=null)
				result+=icon.getWidth()+10;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int canvasWidth = getWidth();
        drawOdv(canvas, canvasWidth);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width;

		try {
			width=measureWidth(widthMeasureSpec);
			int height=measureHeight(heightMeasureSpec,width);
			setMeasuredDimension(width,height);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * An icon carried by the entry is preferred; otherwise one is looked up by type name. odv must
	 * not be null, since getIcon is called on it at once.
	 */
	public void setOdv(Odv odv) {
		this.odv = odv;
		if (odv.getIcon() != null) {
			this.icon = odv.getIcon();
		} else {
			this.icon = ImageHelper.getBitmap(this.context, odv.getType());
		}
	}
}
