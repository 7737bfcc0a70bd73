/*
 * Holds the figures read from an elevation profile response: image URLs, image pixel size, route
 * length, and height and incline values. ElevationRequest creates one instance per request and
 * gives it to ElevationRequestResponseHandler, which fills it through the setters once the XML
 * document ends. Callers read it through ElevationRequest.getElevationData after their listener is
 * called. Any value missing from the response keeps its Java default (0 or null), except
 * totalUpwardMeters, which the constructor may preset.
 */
package com.ixvatro.efa.http.elevation;

import com.ixvatro.common.util.AppConfig;

public class ElevationData {
	/**
	 * Set from the text of an "ur" element, not from the name/value pairs the other fields come
	 * from.
	 */
	String elevationUrl;
	/**
	 * Filled from the response pair named "AddYAxisImage".
	 */
	String ddYAxisImage;
	/**
	 * Filled from the response pair named "SmallElevationFile".
	 */
	String smallElevationUrl;
	
	int pixelWidth;
	int pixelHeight;
	double length;
	double totalUpwardMeters;
	double totalDownwardMeters;
	double maxHeightMeters;
	double minHeightMeters;	
	double maxInclinePercent;
	double maxDeclinePercent;	
	double origHeightMeter;
	double destHeightMeter;
	double totalInclineMeter;
	double totalDeclineMeters;
	
	
	/**
	 * When the config flag is on, totalUpwardMeters starts at Double.MAX_VALUE instead of 0. It
	 * keeps that value unless the response has a "TotalUpwardMeters" pair, which the handler
	 * copies over it.
	 */
	public ElevationData(){
		if (AppConfig.getInstance().CyclePaths_TreatZeroUpwardsMetersAsMaxElevation){
			totalUpwardMeters = java.lang.Double.MAX_VALUE;
		}
	}
	public String getElevationUrl() {
		return elevationUrl;
	}
	public void setElevationUrl(String elevationUrl) {
		this.elevationUrl = elevationUrl;
	}
	public String getDdYAxisImage() {
		return ddYAxisImage;
	}
	public void setDdYAxisImage(String ddYAxisImage) {
		this.ddYAxisImage = ddYAxisImage;
	}
	public String getSmallElevationUrl() {
		return smallElevationUrl;
	}
	public void setSmallElevationUrl(String smallElevationUrl) {
		this.smallElevationUrl = smallElevationUrl;
	}
	public int getPixelWidth() {
		return pixelWidth;
	}
	public void setPixelWidth(int pixelWidth) {
		this.pixelWidth = pixelWidth;
	}
	public int getPixelHeight() {
		return pixelHeight;
	}
	public void setPixelHeight(int pixelHeight) {
		this.pixelHeight = pixelHeight;
	}
	public double getLength() {
		return length;
	}
	public void setLength(double length) {
		this.length = length;
	}
	public double getTotalUpwardMeters() {
		return totalUpwardMeters;
	}
	public void setTotalUpwardMeters(double totalUpwardMeters) {
		this.totalUpwardMeters = totalUpwardMeters;
	}
	public double getTotalDownwardMeters() {
		return totalDownwardMeters;
	}
	public void setTotalDownwardMeters(double totalDownwardMeters) {
		this.totalDownwardMeters = totalDownwardMeters;
	}
	public double getMaxHeightMeters() {
		return maxHeightMeters;
	}
	public void setMaxHeightMeters(double maxHeightMeters) {
		this.maxHeightMeters = maxHeightMeters;
	}
	public double getMinHeightMeters() {
		return minHeightMeters;
	}
	public void setMinHeightMeters(double minHeightMeters) {
		this.minHeightMeters = minHeightMeters;
	}
	public double getOrigHeightMeter() {
		return origHeightMeter;
	}
	public void setOrigHeightMeter(double origHeightMeter) {
		this.origHeightMeter = origHeightMeter;
	}
	public double getDestHeightMeter() {
		return destHeightMeter;
	}
	public void setDestHeightMeter(double destHeightMeter) {
		this.destHeightMeter = destHeightMeter;
	}
	public double getTotalInclineMeter() {
		return totalInclineMeter;
	}
	public void setTotalInclineMeter(double totalInclineMeter) {
		this.totalInclineMeter = totalInclineMeter;
	}
	public double getTotalDeclineMeters() {
		return totalDeclineMeters;
	}
	public void setTotalDeclineMeters(double totalDeclineMeters) {
		this.totalDeclineMeters = totalDeclineMeters;
	}
	
	public double getMaxInclinePercent() {
		return maxInclinePercent;
	}
	public void setMaxInclinePercent(double maxInclinePercent) {
		this.maxInclinePercent = maxInclinePercent;
	}
	public double getMaxDeclinePercent() {
		return maxDeclinePercent;
	}
	public void setMaxDeclinePercent(double maxDeclinePercent) {
		this.maxDeclinePercent = maxDeclinePercent;
	}
	
	
	
}
