/*
 * Draws a rounded speech-bubble box on a Canvas, holding a wrapped header and description, with a
 * pointer running down to a target point, and reports taps on it. The header and description
 * setters wrap text to maxWidth with the current paints, then recompute the unscaled width and
 * height. draw builds the bubble from those dimensions scaled by animScale. While the scale has
 * not reached its target, each draw advances one step and asks the parent view to redraw 15 ms
 * later; text is drawn only once the animation ends. draw also stores posX/posY, which onClicked
 * uses for hit testing, so click results depend on the last draw.
 */
package com.ixvatro.common.map.tooltip;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.View;

import com.ixvatro.common.util.TextHelper;
import com.ixvatro.efa.basic.Odv;

import java.util.ArrayList;

public class Tooltip {

  /**
   * Static, so it is shared by every tooltip; when true, each text line is right-aligned within
   * the content width instead of starting at the left inset.
   */
  protected static boolean isRightToLeft = false;

  /**
   * The no-argument Handler binds to the Looper of the constructing thread, so a tooltip has to be
   * built on a thread with a Looper, such as the UI thread.
   */
  protected final Handler animationHandler = new Handler();
  protected float animScale = 1;
  protected float animTargetScale = 1;

  private ArrayList<String> descriptionLines = null; // wrapped lines

  private int fontColorDescription = Color.GRAY;
  private int fontColorHeader = Color.BLACK;
  private float fontSizeDescription = 24;
  private float fontSizeHeader = 36;

  protected String header = null;
  protected ArrayList<String> headerLines = null; // wrapped lines

  /**
   * -1 means not measured yet; draw measures lazily when either dimension is still -1.
   */
  protected int height = -1;
  protected TooltipClickListener listener = null;
  public int maxWidth = -1;

  private Odv odv = null;

  protected View parent;

  protected Paint backgroundPaint;
  protected float scaleStep = 0.1f;
  private Paint shadowPaint;
  protected Paint headerPaint;
  public Paint descriptionPaint;

  /**
   * These are the last values passed to draw. The bubble's bottom edge sits 20 px above this
   * point.
   */
  protected int posX, posY; // center bottom position
  protected int targetX = 0, targetY = 0;
  private String text;

  protected int width = -1;

  public Tooltip(int maxWidth) {
    this.maxWidth = maxWidth;
    initPaint();
  }

  public void aboutToHide() {

  }

  /**
   * Must run after determineHeaderDimensions, because it adds to height rather than setting it.
   * For example, three lines with a line height of 28 add 10 + 84 = 94.
   */
  protected void determineDescriptionDimensions() {
    if ((this.descriptionLines != null) && (this.descriptionLines.size() > 0)) {
      this.height += 10;
      // Paint.ascent() is negative, so negating it and adding descent gives the full line height.
      int descriptionLineHeight = (int) (-this.descriptionPaint.ascent() + this.descriptionPaint.descent());
      for (int i = 0; i < this.descriptionLines.size(); i++) {
        String line = this.descriptionLines.get(i);
        int w = (int) this.descriptionPaint.measureText(line);
        if (w > this.width) this.width = w;
      }
      this.height += this.descriptionLines.size() * descriptionLineHeight;
    }
  }

  /**
   * This assigns height instead of adding to it, so it has to run first. It also widens width to
   * the widest header line.
   */
  protected void determineHeaderDimensions() {
    if (this.headerLines != null) {
      int headerLineHeight = (int) (-this.headerPaint.ascent() + this.headerPaint.descent());
      for (int i = 0; i < this.headerLines.size(); i++) {
        String line = this.headerLines.get(i);
        int w = (int) this.headerPaint.measureText(line);
        if (w > this.width) this.width = w;
      }
      this.height = this.headerLines.size() * headerLineHeight;
    }
  }

  /**
   * Padding of 20 is added to both dimensions, 10 per side. For example, a widest header of 180
   * and a widest description of 150 give a width of 200.
   */
  protected void determineRequiredDimensions() {
    this.height = 0;
    this.width = 0;
    determineHeaderDimensions();
    determineDescriptionDimensions();
    this.width += 20;
    this.height += 20;
  }

  public void draw(Canvas canvas, int posX, int posY) {
    if ((this.height == -1) || (this.width == -1)) determineRequiredDimensions();

    this.posX = posX;
    this.posY = posY;
    // The box is scaled around its bottom centre. With width 200 and animScale 0.5, w is 100 and x
    // is posX - 50.
    int w = (int) (this.width * this.animScale);
    int h = (int) (this.height * this.animScale);
    int x = posX - (w / 2);
    int y = posY - h - 20;

    // The corner radius shrinks with the animation. Maximizing to 1 at scale 0.4 gives a radius of
    // 4. A target of 0, as when minimizing, divides by nothing and uses animScale directly.
    int radius = (int) (10.0f * (this.animTargetScale > 0 ? this.animScale / this.animTargetScale : this.animScale));
    // The path runs clockwise from the top-left and rounds each corner with a cubic whose control
    // point is the corner itself. Along the bottom edge it detours to (targetX, targetY) between
    // the centre and the centre minus the radius, which forms the pointer.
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
    // Each draw adds one step while the scale is still short of the target in the step's
    // direction. The next frame comes only from the delayed parent invalidate, so with no parent
    // the animation stalls after this step.
    if (((this.scaleStep > 0) && (this.animScale < this.animTargetScale))
        || ((this.scaleStep < 0) && (this.animScale > this.animTargetScale))) {
      this.animScale += this.scaleStep;
      if (this.parent != null) this.animationHandler.postDelayed(new Runnable() {
        public void run() {
          Tooltip.this.parent.postInvalidate();
        }
      }, 15);
    } else {
      // Snapping removes the float drift left over from repeated steps. Text then starts 10 px in
      // from the left edge and 5 px below the top.
      this.animScale = this.animTargetScale;
      x += 10;
      y += 5;
      y = drawHeader(canvas, x, y);
      y += 5;
      drawHeaderSeparator(canvas, x, y);
      y += 5;
      drawDescription(canvas, x, y);
    }
  }

  /**
   * The baseline moves down one line height before each line, so y enters as the top of the text
   * block. In right-to-left mode, width minus the 20 px padding minus the line's measured width
   * right-aligns the line.
   */
  protected void drawDescription(Canvas canvas, int x, int y) {
    if ((this.descriptionLines != null) && (this.descriptionLines.size() > 0)) {
      int descriptionLineHeight = (int) (-this.descriptionPaint.ascent() + this.descriptionPaint.descent());

      for (int i = 0; i < this.descriptionLines.size(); i++) {
        y += descriptionLineHeight;
        if (isRightToLeft)
          canvas.drawText(this.descriptionLines.get(i),
              x + this.width - 20 - this.descriptionPaint.measureText(this.descriptionLines.get(i)), y, this.descriptionPaint);
        else
          canvas.drawText(this.descriptionLines.get(i), x, y, this.descriptionPaint);

      }
    }
  }

  /**
   * Returns the baseline of the last header line, which draw uses to place the separator. With no
   * header lines, y comes back unchanged.
   */
  protected int drawHeader(Canvas canvas, int x, int y) {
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
    }
    return y;
  }

  protected void drawHeaderSeparator(Canvas canvas, int x, int y) {
    // The line spans the content width, which is width without its 20 px padding. It uses
    // headerPaint, so it takes the header colour.
    canvas.drawLine(x, y, x + this.width - 20, y, this.headerPaint);
  }

  public int getFontColorDescription() {
    return this.fontColorDescription;
  }

  public int getFontColorHeader() {
    return this.fontColorHeader;
  }

  public float getFontSizeDescription() {
    return this.fontSizeDescription;
  }

  public float getFontSizeHeader() {
    return this.fontSizeHeader;
  }

  public String getHeader() {
    return this.header;
  }

  public int getHeight() {
    return this.height;
  }

  public TooltipClickListener getListener() {
    return this.listener;
  }

  public Odv getOdv() {
    return this.odv;
  }

  public int getPosX() {
    return this.posX;
  }

  public int getPosY() {
    return this.posY;
  }

  public int getWidth() {
    return this.width;
  }

  // 0...1: maximize, 1...0: minimize
  public void initAnimation(float fromScale, float toScale, float scaleStep) {
    // Only sets the state. The steps themselves happen in successive draw calls, and the
    // postInvalidate here triggers the first one.
    this.animScale = fromScale;
    this.animTargetScale = toScale;
    this.scaleStep = scaleStep;
    if (this.parent != null) this.parent.postInvalidate();
  }

  /**
   * Paints are built from the font fields, so the font setters have no visible effect until
   * refresh or initPaint runs again.
   */
  protected void initPaint() {
    this.headerPaint = new Paint();
    this.headerPaint.setAntiAlias(true);
    this.headerPaint.setColor(this.fontColorHeader);
    this.headerPaint.setTextSize(this.fontSizeHeader);

    this.descriptionPaint = new Paint();
    this.descriptionPaint.setAntiAlias(true);
    this.descriptionPaint.setColor(this.fontColorDescription);
    this.descriptionPaint.setTextSize(this.fontSizeDescription);

    this.backgroundPaint = new Paint();
    this.backgroundPaint.setAntiAlias(true);
    this.backgroundPaint.setColor(Color.WHITE);
    this.backgroundPaint.setStrokeWidth(5);
    // A half-transparent black shadow with a radius of 5 and no offset surrounds the bubble.
    this.backgroundPaint.setShadowLayer(5, 0, 0, 0x88000000);
  }

  /**
   * Uses the unscaled size and treats posY - 20 as the bottom edge of the clickable box, as drawn.
   */
  protected boolean isClicked(int x, int y) {
    return (((this.posX - (this.width / 2)) <= x) && (x <= (this.posX + (this.width / 2)))
        && ((this.posY - 20 - this.height) <= y) && ((this.posY - 20) >= y));
  }

  /**
   * Handles a click at the given position.
   * 
   * @param x
   *          x-position
   * @param y
   *          y-position
   * @return true if clicked, otherwise false
   */
  public boolean onClicked(int x, int y) {
    if (isClicked(x, y)) {
      // A hit returns true even when no listener is set, so the tap still counts as handled.
      if (this.listener != null) this.listener.onTooltipClicked(this);
      return true;
    } else return false;
  }

  public void refresh() {
    initPaint();
    // Recreates the paints from the font fields and remeasures the already wrapped lines. It does
    // not wrap the text again.
    determineRequiredDimensions();
  }

  public void setDescription(String text) {
    this.text = text;
    if (text == null) {
      this.descriptionLines = null;
    } else {
      // Wrapping uses the paint's text size at this moment.
      this.descriptionLines = TextHelper.wrapText(text, this.descriptionPaint, this.maxWidth);
    }
    // Remeasuring here means the header and description can be set in either order.
    determineRequiredDimensions();
  }

  public void setFontColorDescription(int fontColorDescription) {
    this.fontColorDescription = fontColorDescription;
  }

  public void setFontColorHeader(int fontColorHeader) {
    this.fontColorHeader = fontColorHeader;
  }

  public void setFontSizeDescription(float fontSizeDescription) {
    this.fontSizeDescription = fontSizeDescription;
  }

  public void setFontSizeHeader(float fontSizeHeader) {
    this.fontSizeHeader = fontSizeHeader;
  }

  public void setHeader(String header) {
    this.header = header;
    if (header == null) {
      this.headerLines = null;
    } else {
      this.headerLines = TextHelper.wrapText(header, this.headerPaint, this.maxWidth);
    }
    determineRequiredDimensions();
  }

  public void setListener(TooltipClickListener listener) {
    this.listener = listener;
  }

  public void setOdv(Odv odv) {
    this.odv = odv;
  }

  public void setTarget(int x, int y) {
    this.targetX = x;
    this.targetY = y;
  }

  public void startMaximize(View parent) {
    this.parent = parent;
    // Grows from 0 to 1 in steps of 0.2, about five frames spaced 15 ms apart.
    initAnimation(0, 1, 0.2f);
  }

  public void startMinimize(View parent) {
    this.parent = parent;
    initAnimation(1, 0, -0.2f);
  }
}
