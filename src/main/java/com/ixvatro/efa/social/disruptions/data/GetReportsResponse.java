package com.ixvatro.efa.social.disruptions.data;

import java.util.ArrayList;

/** The answer to "showReports": the current reports. */
public class GetReportsResponse extends Response {

	private final ArrayList<Report> reportList = new ArrayList<Report>();

	public ArrayList<Report> getReportList() {
		return reportList;
	}
}
