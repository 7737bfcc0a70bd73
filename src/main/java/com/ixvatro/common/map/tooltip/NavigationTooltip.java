package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

import com.ixvatro.common.map.layer.PointLayer;

/**
 * A tooltip with arrows to the previous and the next point of its layer. The arrows sit in a band
 * below the text; a tap on the left half of that band shows the previous point's tooltip, a tap on
 * the right half the next one's. An index of -1 means there is no such point.
 */
public class NavigationTooltip extends Tooltip {

  protected static final int NAVIGATION_BAND_HEIGHT = 30;

  protected final boolean showNavigationIcons;
  private PointLayer layer = null;
  private int previousIndex = -1;
  private int nextIndex = -1;

  public NavigationTooltip(Context context, int maxWidth, boolean showNavigationIcons) {
    super(maxWidth);
    this.showNavigationIcons = showNavigationIcons;
  }

  public NavigationTooltip(Context context, PointLayer layer, int maxWidth, boolean showNavigationIcons,
      int previousIndex, int nextIndex) {
    this(context, maxWidth, showNavigationIcons);
    this.layer = layer;
    this.previousIndex = previousIndex;
    this.nextIndex = nextIndex;
  }

  private boolean hasNavigation() {
    return showNavigationIcons && layer != null && (previousIndex >= 0 || nextIndex >= 0);
  }

  @Override
  protected void determineRequiredDimensions() {
    super.determineRequiredDimensions();
    if (hasNavigation()) this.height += NAVIGATION_BAND_HEIGHT;
  }

  @Override
  public void draw(Canvas canvas, int posX, int posY) {
    super.draw(canvas, posX, posY);
    if (hasNavigation() && this.animScale == this.animTargetScale) {
      // The band is the lowest part of the box, which ends 20 px above posY.
      int bottom = posY - 20 - 5;
      int middle = bottom - NAVIGATION_BAND_HEIGHT / 2;
      int left = posX - this.width / 2 + 10;
      int right = posX + this.width / 2 - 10;
      int size = NAVIGATION_BAND_HEIGHT / 3;
      if (previousIndex >= 0) {
        Path p = new Path();
        p.moveTo(left, middle);
        p.lineTo(left + size, middle - size);
        p.lineTo(left + size, middle + size);
        p.close();
        canvas.drawPath(p, this.headerPaint);
      }
      if (nextIndex >= 0) {
        Path p = new Path();
        p.moveTo(right, middle);
        p.lineTo(right - size, middle - size);
        p.lineTo(right - size, middle + size);
        p.close();
        canvas.drawPath(p, this.headerPaint);
      }
    }
  }

  @Override
  public boolean onClicked(int x, int y) {
    if (hasNavigation() && isClicked(x, y) && y > this.posY - 20 - NAVIGATION_BAND_HEIGHT) {
      int index = x < this.posX ? previousIndex : nextIndex;
      if (index >= 0) {
        layer.showTooltipOfPoint(index);
      }
      return true;
    }
    return super.onClicked(x, y);
  }
}
