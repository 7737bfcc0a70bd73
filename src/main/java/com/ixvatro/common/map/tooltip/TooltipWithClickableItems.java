/*
 * A tooltip whose body is a list of TooltipItem rows instead of description text, with a close
 * icon at the top right of the header. addTooltipItems gives each item the description paint and
 * remeasures. draw lays out the header, close icon, separator, and then each item, where each
 * item's own draw returns the next y. draw records headerTop, headerBottom, posX and posY.
 * onClicked uses these to route a tap either to the close area or to the first item whose own hit
 * test accepts it, notifying the listener. aboutToHide recycles the icon, and after that the close
 * area is neither drawn, measured nor hit-tested.
 */
package com.ixvatro.common.map.tooltip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;

import com.ixvatro.common.R;
import com.ixvatro.common.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

public class TooltipWithClickableItems extends NavigationTooltip {

  /**
   * May be null if decoding failed or after aboutToHide. Every use checks for null first.
   */
  Bitmap closeBitmap = null;
  /**
   * Both are set only by a finished draw that has header lines; until then they stay -1.
   */
  int headerBottom = -1;
  int headerTop = -1;
  List<TooltipItem> items = new ArrayList<TooltipItem>();

  /**
   * Holds the last item that took a tap and is never cleared.
   */
  TooltipItem selectedItem = null;

  public TooltipWithClickableItems(Context context, int maxWidth, boolean showNavigationIcons) {
    super(context, maxWidth, showNavigationIcons);
    this.closeBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.close_tooltip);
  }

  @Override
  public void aboutToHide() {
    // Recycling frees the pixel memory, and setting the field to null makes later draws and
    // measurements skip the icon. Header lines already wrapped to the narrower width stay as they
    // are.
    if (this.closeBitmap != null) {
      this.closeBitmap.recycle();
      this.closeBitmap = null;
    }
  }

  /**
   * Items are appended, so calling this twice keeps both batches. The paint is assigned again to
   * every item, including earlier ones.
   */
  public void addTooltipItems(List<TooltipItem> tooltipItems) {
    this.items.addAll(tooltipItems);
    for (TooltipItem item : this.items) {
      item.setPaint(this.descriptionPaint);
    }
    determineRequiredDimensions();
  }

  @Override
  protected void determineRequiredDimensions() {
    this.width = 0;
    this.height = 0;
    int bitmapWidth = 0;
    if (this.closeBitmap != null) {
      bitmapWidth = this.closeBitmap.getWidth();
    }
    if (this.headerLines != null) {
      int headerLineHeight = (int) (-this.headerPaint.ascent() + this.headerPaint.descent());
      for (int i = 0; i < this.headerLines.size(); i++) {
        String line = this.headerLines.get(i);
        int w = (int) this.headerPaint.measureText(line) + bitmapWidth;
        if (w > this.width) this.width = w;
      }
      this.height = this.headerLines.size() * headerLineHeight;
    }
    for (TooltipItem item : this.items) {
      this.height += item.getHeight();
      if (item.getWidth() > this.width) this.width = item.getWidth();
    }
    this.height += (this.items.size() - 1) * 5;
    this.width += 20;
    this.height += 20;
  }

  @Override
  public void draw(Canvas canvas, int posX, int posY) {
    if ((this.height == -1) || (this.width == -1)) determineRequiredDimensions();

    this.posX = posX;
    this.posY = posY;
    int w = (int) (this.width * this.animScale);
    int h = (int) (this.height * this.animScale);
    int x = posX - (w / 2);
    int y = posY - h - 20;

    // The bubble shape and the animation stepping match Tooltip.draw.
    int radius = (int) (10.0f * (this.animTargetScale > 0 ? this.animScale / this.animTargetScale : this.animScale));
    Path p = new Path();
    p.moveTo(x, y + radius);
    p.cubicTo(x, y + radius, x, y, x + radius, y);
    p.lineTo(x + w - radius, y);
    p.cubicTo(x + w - radius, y, x + w, y, x + w, y + radius);
    p.lineTo(x + w, y + h - radius);
    p.cubicTo(x + w, y + h - radius, x + w, y + h, x + w - radius, y + h);
    p.lineTo(x + (w / 2), y + h);
    p.lineTo(this.targetX, this.targetY);
    p.lineTo(x + (w / 2) - radius, y + h);
    p.lineTo(x + radius, y + h);
    p.cubicTo(x + radius, y + h, x, y + h, x, y + h - radius);
    p.lineTo(x, y + radius);
    canvas.drawPath(p, this.backgroundPaint);
    if (((this.scaleStep > 0) && (this.animScale < this.animTargetScale))
        || ((this.scaleStep < 0) && (this.animScale > this.animTargetScale))) {
      this.animScale += this.scaleStep;
      if (this.parent != null) this.animationHandler.postDelayed(new Runnable() {
        public void run() {
          TooltipWithClickableItems.this.parent.postInvalidate();
        }
      }, 15);
    } else {
      this.animScale = this.animTargetScale;
      x += 10;
      y += 5;
      // The top of the header band, also used as the icon's top edge and later as the upper bound
      // of the close hit area.
      this.headerTop = y;
      if (this.headerLines != null) {
        int headerLineHeight = (int) (-this.headerPaint.ascent() + this.headerPaint.descent());
        for (int i = 0; i < this.headerLines.size(); i++) {
          y += headerLineHeight;
          if (isRightToLeft)
            canvas.drawText(this.headerLines.get(i),
                x + this.width - 20 - this.headerPaint.measureText(this.headerLines.get(i)), y, this.headerPaint);
          else
            canvas.drawText(this.headerLines.get(i), x, y, this.headerPaint);
        }
        if (this.closeBitmap != null) {
          // Because x already includes the 10 px inset, the icon's right edge lands on the box's
          // right edge at full scale.
          canvas.drawBitmap(this.closeBitmap, x + this.width - this.closeBitmap.getWidth() - 10, this.headerTop,
              this.headerPaint);
        }
        y += 5;
        // The separator sits 5 px below the last header baseline, and this value is the lower
        // bound of the close hit area.
        this.headerBottom = y;
        canvas.drawLine(x, y, x + this.width - 20, y, this.headerPaint);
        y += 5;
      }

      // Each item draws from y and returns the y below itself. Separators go only between items,
      // not after the last one.
      for (int i = 0; i < this.items.size(); i++) {
        y = this.items.get(i).draw(canvas, x, y);
        if (i < this.items.size() - 1) canvas.drawLine(x, y, x + this.width - 20, y, this.headerPaint);
      }
    }
  }

  public TooltipItem getSelectedItem() {
    return this.selectedItem;
  }

  @Override
  public boolean onClicked(int x, int y) {
    // This is the same unscaled box test as Tooltip.isClicked, relying on posX/posY from the last
    // draw.
    if (((this.posX - (this.width / 2)) <= x) && (x <= (this.posX + (this.width / 2)))
        && ((this.posY - 20 - this.height) <= y) && ((this.posY - 20) >= y)) {
      // A tap in the header band to the right of the icon's left edge is consumed here without
      // selecting an item or notifying the listener.
      if ((this.closeBitmap != null) && (y >= this.headerTop) && (y <= this.headerBottom)
          && (x > (this.posX + this.width / 2 - this.closeBitmap.getWidth() - 10))) {
        return true;
      }
      for (TooltipItem item : this.items) {
        // The first item that accepts the tap wins. The item callback gets its index from indexOf,
        // which is the first equal entry, and onTooltipClicked is still called afterwards.
        if (item.onClicked(x, y)) {
          this.selectedItem = item;
          if (this.listener != null) {
            if (this.listener instanceof TooltipItemClickListener) {
              TooltipItemClickListener itemClickListener = (TooltipItemClickListener) this.listener;
              itemClickListener.onTooltipItemClicked(this, item, this.items.indexOf(item));
            }
            this.listener.onTooltipClicked(this); // parent post-processing
          }
          return true;
        }
      }
      // A tap inside the box but on neither an item nor the close area is reported as not handled.
      return false;
    } else return false;
  }

  @Override
  public void setHeader(String header) {
    // When an icon is present, the header wraps to maxWidth minus the icon width, and the
    // measurement adds that width back so the text and icon share a row.
    if (this.closeBitmap == null) {
      super.setHeader(header);
    } else {
      this.header = header;
      if (header == null) {
        this.headerLines = null;
      } else {
        this.headerLines = TextHelper.wrapText(header, this.headerPaint, this.maxWidth - this.closeBitmap.getWidth());
      }
      determineRequiredDimensions();
    }
  }
}
