/*
 * Draws one turn instruction of a trip: an optional action icon, wrapped text built from the time,
 * the localized action, the location name and a follow distance, an optional thumbnail fetched
 * over HTTP, a colored status bar, a progress indicator and a separator. drawEvent returns the
 * height it reaches and draws only when given a canvas, so it also serves for measuring. The
 * thumbnail loads lazily: a draw that finds no image starts a request, isImageBeingLoaded stops
 * further draws from starting another, and a successful response triggers a redraw.
 */
package com.ixvatro.efa.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ixvatro.common.R;
import com.ixvatro.common.http.HttpGetRequest;
import com.ixvatro.common.http.HttpRequest;
import com.ixvatro.common.http.IHttpListener;
import com.ixvatro.common.i18n.I18n;
import com.ixvatro.common.util.DateTimeHelper;
import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.TripEvent;

import java.util.ArrayList;

import org.acra.ErrorReporter;

public class TurnInstructionTripEventView extends TripEventView {
	
	/**
	 * Set while a request is pending so that repeated draws do not start duplicate downloads.
	 */
	private boolean isImageBeingLoaded;
	private Bitmap image;

    public Bitmap getImage() {
		return image;
	}

	public TurnInstructionTripEventView(Context context, int style) {
		super(context, style);
	}

    /**
     * A decode failure is ignored and leaves image null, so the next draw starts a new request;
     * postInvalidate requests the redraw from whichever thread delivers the response.
     */
    protected void loadImage() {
		this.isImageBeingLoaded = true;
		HttpGetRequest.request(tripEvent.getImageURL(),new IHttpListener() {
			public void onResponseReceived(HttpRequest request) {
				try {
					image = BitmapFactory.decodeStream(request.getInputStream());
				} catch (Exception e) {
				}
				isImageBeingLoaded = false;
				postInvalidate();
			}

			public void onContentUpdate(HttpRequest request) {
			}

			// An abort only clears the flag, with no redraw; a later draw retries.
			public void onAborted(HttpRequest request) {
				isImageBeingLoaded = false;
			}

		});

	}
	
	/**
	 * Returns the height reached, 0 when no event is set.
	 */
	protected int drawEvent(Canvas canvas, int canvasWidth){

        int y;
        if(tripEvent == null)
            y = 0;
        else {
            // The text column starts 40 px right of the left padding, and its width leaves a
            // further 35 px on the right for the status bar.
            int leftOffset = this.getPaddingLeft() + 40;
            int rightOffset = 0;
            int x = leftOffset;
            y = this.getPaddingTop();
            int contentWidth = canvasWidth - leftOffset - this.getPaddingRight() - 35;
            int thumbnailWidth = 80;

            try {
                String text = "";
                final int normalFontHeight = (int) (-largeTextPaint.ascent() + largeTextPaint.descent());
                final int smallFontHeight = (int) (-smallTextPaint.ascent() + smallTextPaint.descent());

                if (image == null && tripEvent.getImageURL() != null && tripEvent.getImageURL().length() > 0 && isImageBeingLoaded == false) {
                    loadImage();
                }

                // The image is scaled into an 80 by 80 square at the top right, and rightOffset
                // narrows the text by the same 80 px.
                if (image != null) {
                    rightOffset += thumbnailWidth;
                    if(canvas != null) {
                        Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
                        RectF dst = new RectF(canvasWidth - thumbnailWidth, y, canvasWidth, y + thumbnailWidth);
                        canvas.drawBitmap(image, src, dst, null);
                    }
                }

                if (actionIcon != null) {
                    if (canvas != null) {
                        canvas.drawBitmap(actionIcon, x, y, largeTextPaint);
                    }
                    // Only the first text line starts 5 px after the action icon; later lines go
                    // back to leftOffset.
                    x += actionIcon.getWidth() + 5;
                }

                // The time prefix appears only when the event has a time and no distance.
                if (tripEvent.getTime() != -1 && tripEvent.getDistance() == 0) {
                    String time = DateTimeHelper.getTimeString(tripEvent.getTime(), true, getContext().getString(R.string.timeformat));
                    text += time + " ";
                }

                // Plain-text events replace the whole text, dropping any time prefix.
                if (tripEvent.getAction() == TripEvent.Action.PLAIN_TEXT) {
                    text = tripEvent.getAdditionalText();
                } else {
                    final String action;

                    // The WithLocation key is used only when that translation exists and the event
                    // has a named location, whose name is appended next.
                    if (I18n.has("TripAction." + tripEvent.getActionName() + ".WithLocation") && tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null) {
                        action = I18n.get("TripAction." + tripEvent.getActionName() + ".WithLocation");
                    } else {
                        action = I18n.get("TripAction." + tripEvent.getActionName());
                    }
                    text += action;
                }

                if (tripEvent.getLocation() != null && tripEvent.getLocation().getName() != null) {
                    text += " " + tripEvent.getLocation().getName();
                }

                if (tripEvent.getDistance() > 0) {
                    int dist = tripEvent.getDistance();
                    String pattern = I18n.get("TurnInstruction.FollowForPattern");
                    // The distance is put in place of "<distance>" in the localized pattern, so
                    // 150 appears as "150", and the result is appended in brackets.
                    pattern = pattern.replaceAll("<distance>", "" + dist);
                    text += " (" + pattern + ")";
                }

                // The first width leaves out the space taken by the action icon, later lines are
                // 20 px narrower still, and the thumbnail width is taken off both.
                ArrayList<String> lines = TextHelper.wrapText(text, smallTextPaint, contentWidth - (x - leftOffset) - rightOffset, contentWidth - 20 - rightOffset);
                for (int i = 0; i < lines.size(); i++) {
                    if(canvas != null)
                        canvas.drawText(lines.get(i), x, y + normalFontHeight, smallTextPaint);
                    x = leftOffset;
                    y += smallFontHeight;
                }



                // Bar color is green for the current item, otherwise orange when approaching,
                // otherwise gray; it runs at the right edge from 50 px below the top padding to 10
                // px above the end of the text.
                if (isHermesActivated) {
                    if (approachingTripItem) {
                        hermesPaint.setColor(Color.rgb(255, 128, 0));
                    } else {
                        if (!currentTripItem)
                            hermesPaint.setColor(Color.GRAY);
                    }

                    if (currentTripItem)
                        hermesPaint.setColor(Color.GREEN);

                    if (canvas != null)
                        canvas.drawRect(canvasWidth - 15, this.getPaddingTop() + 50, canvasWidth - 5, y - 10, hermesPaint);
                }

                // 40 px of space below the text, with the progress indicator drawn at the new y.
                y += 40;

                if (canvas != null)
                    drawProgressIndicator(canvas, y);

                // The separator is drawn only for top-level events whose child events are not
                // shown.
                if (canvas != null && areChildEventsShown == false && this.getTripEvent().getParentEvent() == null) {
                    canvas.drawLine(this.getPaddingLeft(), y, canvasWidth - this.getPaddingRight(), y, smallTextPaint);
                }
            }catch(Exception e){
                ErrorReporter.getInstance().handleException(e);
            }

        }
		return y;
	}

}
