package com.ixvatro.efa.ui.views.departure;

/**
 * Resource ids a DepartureList is built from: the style of its rows and header, the header layout
 * with the ids of its label, map button and status icon, and the expand/collapse icons.
 */
public class DepartureListSpec {
	public int departureViewStyle;
	public int departureHeaderStyle;
	public int headerViewID;
	public int headerLabelID;
	public int headerButtonID;
	public int statusIconID;
	public int maximizedIconID;
	public int minimizedIconID;
}
