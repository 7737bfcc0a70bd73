/*
 * Adds a callback that receives the tapped item and its list index.
 */
package com.ixvatro.common.map.tooltip;

public interface TooltipItemClickListener extends TooltipClickListener {

  void onTooltipItemClicked(Tooltip tooltip, TooltipItem item, int index);
}
