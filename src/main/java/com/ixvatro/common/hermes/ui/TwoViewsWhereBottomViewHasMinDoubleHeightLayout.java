/*
 * Sizes the last child so it takes whatever height the parent leaves over, but never less than
 * twice the preferred height of the other view. Before each layout pass the parent's height is
 * checked. When it has changed, the new height is written into the child's layout params and a
 * fresh layout is posted so the change takes effect.
 */
package com.ixvatro.common.hermes.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixvatro.common.util.ui.UIHelper;

public class TwoViewsWhereBottomViewHasMinDoubleHeightLayout extends LinearLayout
{
	private int preferredViewHeight;
	/**
	 * A 30dp margin converted to pixels with the view's context, subtracted along with the
	 * padding.
	 */
	int viewMargin =  UIHelper.convertDpToPixelAsInt(30, getContext());
	int expandedHeight = -1;
	int oldParentHeight = -1;
	
	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context){
		super(context);
	}
	
	public TwoViewsWhereBottomViewHasMinDoubleHeightLayout(Context context, AttributeSet attrs ){
		super(context,attrs);
	}
	
	public int getExpandedHeight() {
		return expandedHeight;
	}

	public void setExpandedHeight(int expandedHeight) {
		this.expandedHeight = expandedHeight;
	}
	
	@Override                                             
    protected void onLayout(boolean changed,int l,int t,int r, int b){
		determineHeight();
        super.onLayout(changed,l,t,r,b);
	}

	private void determineHeight() {
		// Get all height informations
		View parent = (View) getParent();
		int parentHeight = parent.getHeight();
		
		// Only a change in parent height triggers work, so a later setPreferredViewHeight has no
		// effect until the parent resizes.
		if(oldParentHeight!=parentHeight)
		{
			oldParentHeight = parentHeight;
			
			// Example: a 1000px parent with no padding, a 60px margin and a preferred height of
			// 200px leaves 740, which the max below keeps; a 500px parent leaves 240, so the max
			// picks 400.
			int availableHeight = parentHeight - getPaddingBottom() - getPaddingTop() - viewMargin - preferredViewHeight;
		
			// Determine the height of the bottom view
			expandedHeight = Math.max(availableHeight, preferredViewHeight * 2); 
			int child = getChildCount();
			// Assumes at least one child; the last one is the view that grows.
			View viewToExpand = getChildAt(child -1);
			viewToExpand.getLayoutParams().height = expandedHeight;
			// Runs inside onLayout, where a layout request would be lost, so it is posted.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}
	
	
	public void setPreferredViewHeight(int height)
	{
		this.preferredViewHeight = height;
	}
}
