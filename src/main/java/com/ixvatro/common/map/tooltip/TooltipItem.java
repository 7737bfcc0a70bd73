package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One clickable line of text in a TooltipWithClickableItems. It remembers where it was drawn last,
 * so a click can be tested against that area.
 */
public class TooltipItem {

  private static final int PADDING = 5;

  private final String text;
  private Paint paint = new Paint();
  private int left = -1, top = -1, bottom = -1;

  public TooltipItem(String text) {
    this.text = text;
  }

  public void setPaint(Paint paint) {
    this.paint = paint;
  }

  public int getWidth() {
    return (int) paint.measureText(text);
  }

  public int getHeight() {
    return (int) (-paint.ascent() + paint.descent()) + 2 * PADDING;
  }

  /**
   * Draws the text with its top left corner at x/y.
   *
   * @return the y position below this item
   */
  public int draw(Canvas canvas, int x, int y) {
    left = x;
    top = y;
    bottom = y + getHeight();
    canvas.drawText(text, x, y + PADDING - paint.ascent(), paint);
    return bottom;
  }

  /**
   * @return true if x/y lies within the area where the item was last drawn
   */
  public boolean onClicked(int x, int y) {
    return top != -1 && x >= left && x <= left + getWidth() && y >= top && y <= bottom;
  }
}
