package com.ixvatro.efa.social.disruptions.data;

/** The answer to creating a report: the new report's id. */
public class CreateReportResponse extends Response {

	private int reportId = -1;

	public int getReportId() {
		return reportId;
	}

	public void setReportId(int reportId) {
		this.reportId = reportId;
	}
}
