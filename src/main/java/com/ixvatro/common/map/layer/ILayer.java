/*
 * Sets the contract for one drawable map layer: drawing to a canvas, visibility and repaint flags,
 * touch and key input, size and viewport updates, rotation and scale. It also receives main-loop
 * heartbeats.
 */
package com.ixvatro.common.map.layer;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixvatro.common.util.MainLoop;
import com.ixvatro.efa.basic.Odv;

public interface ILayer extends MainLoop.HeartbeatListener {
	void draw(Canvas canvas);
	
	boolean isVisible();
	void setVisible(boolean visible);
	
	void reset();
	boolean needsRepaint();
	void setNeedsRepaint();
	void setMoving(boolean isMoving);
	boolean onTouchEvent(MotionEvent event);
	boolean onKeyDown(int keyCode, KeyEvent event);
	
	void setSize(int width, int height);
	void updateViewport(Odv center, int zoomlevel);
	
	void setRotation(float angle);
	void setRotationCenter(int x, int y);

	void setScaleFactor(float factor);
}
