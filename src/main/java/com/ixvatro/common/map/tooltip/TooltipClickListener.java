/*
 * Callback invoked when a tap lands inside a tooltip's box.
 */
package com.ixvatro.common.map.tooltip;

public interface TooltipClickListener {

  public void onTooltipClicked(Tooltip tooltip);
}
