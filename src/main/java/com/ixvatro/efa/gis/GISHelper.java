/*
 * Maps the GIS_DRAW_CLASS attribute of areas and streets to drawing styles: fill color, line
 * color, line width, dash effect and extrusion height. It also holds optional allow-lists that
 * decide what is drawn. All state is static: loadConfig fills the four lookup maps, and until it
 * runs every getter returns its built-in default. The restriction lists are set from outside and
 * stay null, meaning no restriction, until then. Colors are ARGB ints, and getRGB turns them into
 * floats from 0 to 1 with alpha dropped.
 */
package com.ixvatro.efa.gis;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

import java.util.ArrayList;
import java.util.HashMap;

public class GISHelper {

	/**
	 * Null lets every draw class pass shouldDraw, while a list limits drawing to the classes it
	 * contains.
	 */
	private static ArrayList<String> areaDrawClassRestrictions = null;
	private static ArrayList<String> lineDrawClassRestrictions = null;

	/**
	 * Keyed by draw class name and filled only by loadConfig.
	 */
	private static final HashMap<String, Integer> drawClassAreaColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineColor = new HashMap<String, Integer>();
	private static final HashMap<String, Integer> drawClassLineWidth = new HashMap<String, Integer>();
	private static final HashMap<String, PathEffect> drawClassLineEffect = new HashMap<String, PathEffect>();


	public static ArrayList<String> getAreaDrawClassRestrictions() {
		return areaDrawClassRestrictions;
	}

	public static int getColor(Area area) {
		// Opaque black is used when the area has no draw class, or one with no configured fill
		// color.
		int color = 0xFF000000;
		String drawClass = area.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassAreaColor.containsKey(drawClass)) {
			color = drawClassAreaColor.get(drawClass);
		}
		return color;
	}

	public static int getColor(Street street) {
		// Streets fall back to a light grey when their class has no configured line color.
		int color = 0xFFDDDDDD;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");

		if (drawClassLineColor.containsKey(drawClass)) {
			color = drawClassLineColor.get(drawClass);
		}
		return color;
	}

	public static float[] getRGB(Area area) {
		int color = getColor(area);
		return getRGB(color);
	}

	public static float[] getRGB(Street street) {
		int color = getColor(street);
		return getRGB(color);
	}

	public static float[] getRGB(int color) {
		float[] colors = new float[3];

		// Alpha is dropped. Example: 0xFFFFBE39 gives r=255, g=190, b=57, hence 1.0, about 0.745
		// and about 0.224.
		int b = color & 0x000000FF;
		int g = (color & 0x0000FF00) >> 8;
		int r = (color & 0x00FF0000) >> 16;

		colors[0] = r / 255f;
		colors[1] = g / 255f;
		colors[2] = b / 255f;

		return colors;
	}

	public static PathEffect getEffect(Street street) {
		// Only the four track classes get an effect from loadConfig, so every other class yields
		// null.
		PathEffect effect = null;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		if (drawClassLineEffect.containsKey(drawClass)) {
			effect = drawClassLineEffect.get(drawClass);
		}
		return effect;
	}

	public static float getHeight(Area area) {
		// Height follows the resolved fill color rather than the class. Only areas whose color is
		// 0xFFDEA639 get 20, and everything else gets 0, including the default black.
		float height = 0;
		int color = getColor(area);
		switch(color) {
			case 0xFFDEA639: height = 20f; break;
		}
		return height;
	}

	public static ArrayList<String> getLineDrawClassRestrictions() {
		return lineDrawClassRestrictions;
	}

	public static int getWidth(Street street) {
		// Width 1 applies to classes missing from the map; the "Default" key is looked up like any
		// other class and is not used as a fallback.
		int width = 1;
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");

		if (drawClassLineWidth.containsKey(drawClass)) {
			width = drawClassLineWidth.get(drawClass);
		}
		return width;
	}

	/**
	 * Repeated calls put the same keys again, which replaces values rather than adding entries.
	 */
	public static void loadConfig() {

		drawClassLineWidth.put("Default", 12);
		drawClassLineWidth.put("StreetXXL", 16);
		drawClassLineWidth.put("StreetXL", 14);
		drawClassLineWidth.put("StreetAccessXXL", 14);
		drawClassLineWidth.put("StreetAccessXL", 12);
		drawClassLineWidth.put("StreetL", 14);
		drawClassLineWidth.put("StreetM", 12);
		drawClassLineWidth.put("StreetS", 12);
		drawClassLineWidth.put("StreetXS", 10);
		drawClassLineWidth.put("BikeHike", 6);
		drawClassLineWidth.put("PedestrianHidden", 6);
		drawClassLineWidth.put("PedestrianZone", 6);
		drawClassLineWidth.put("PedestrianZoneXL", 10);

		drawClassLineWidth.put("TrackRail", 2);
		drawClassLineWidth.put("Track1", 2);
		drawClassLineWidth.put("Track2", 2);
		drawClassLineWidth.put("Track3", 2);

		drawClassLineColor.put("Default", 0xFFFFFFFF);
		drawClassLineColor.put("StreetXXL", 0xFFFFBE39); // orange
		drawClassLineColor.put("StreetXL", 0xFFFFFF8C); // yellow
		drawClassLineColor.put("StreetAccessXXL", 0xFFFFBE39); // orange
		drawClassLineColor.put("StreetAccessXL", 0xFFFFFF8C); // yellow
		drawClassLineColor.put("StreetL", 0xFFFFFF8C); // yellow
		drawClassLineColor.put("StreetM", 0xFFFFFFFF); // white
		drawClassLineColor.put("StreetS", 0xFFFFFFFF); // white
		drawClassLineColor.put("StreetXS", 0xFFFFFFFF); // white
		drawClassLineColor.put("BikeHike", 0xFFCCCCCC); //grey
		drawClassLineColor.put("PedestrianHidden", 0xFFCCCCCC); //grey
		drawClassLineColor.put("PedestrianZone", 0xFFCCCCCC); //grey
		drawClassLineColor.put("PedestrianZoneXL", 0xFFCCCCCC); //grey


		// One dash effect with on and off segments of 5 units and phase 5 is shared by all four
		// track classes.
		float[] intervals = new float[] { 5, 5 };
		PathEffect pathEffect = new DashPathEffect(intervals, 5);

		drawClassLineEffect.put("TrackRail", pathEffect);
		drawClassLineEffect.put("Track1", pathEffect);
		drawClassLineEffect.put("Track2", pathEffect);
		drawClassLineEffect.put("Track3", pathEffect);

		drawClassAreaColor.put("PoiNature", 0xffdea639);
		drawClassAreaColor.put("PoiCamping", 0xffa5e39c);
		drawClassAreaColor.put("PoiHistoric", 0xffdea639);
		drawClassAreaColor.put("PoiGeneral", 0xffdea639);
		drawClassAreaColor.put("PoiPublicTransport", 0xffdea639);
		drawClassAreaColor.put("PoiWater", 0xff84c7f7);
		drawClassAreaColor.put("PoiPublicBuilding", 0xffdea639);
		drawClassAreaColor.put("PoiSchool", 0xffdea639);
		drawClassAreaColor.put("PoiPostBank", 0xffdea639);
		drawClassAreaColor.put("PoiCulture", 0xffdea639);
		drawClassAreaColor.put("PoiGovernment", 0xffdea639);
		drawClassAreaColor.put("PoiShopping", 0xffdea639);
		// This second put for PoiNature replaces the earlier value, so nature areas take this
		// color and not the one set above.
		drawClassAreaColor.put("PoiNature", 0xffa5e39c);
		drawClassAreaColor.put("PoiReligion", 0xffdea639);
		drawClassAreaColor.put("PoiMedicine", 0xffdea639);
		drawClassAreaColor.put("PoiSport", 0xffdea639);
		drawClassAreaColor.put("PoiParking", 0xffdea639);
		drawClassAreaColor.put("PoiFair", 0xffdea639);
		drawClassAreaColor.put("PoiGastro", 0xffdea639);
		drawClassAreaColor.put("PoiIndustry", 0xffdea639);
		drawClassAreaColor.put("PoiHotel", 0xffdea639);
		drawClassAreaColor.put("PoiPark", 0xffa5e39c);
		drawClassAreaColor.put("PoiHistoShip", 0xffdea639);
		drawClassAreaColor.put("PoiAirportGround", 0xffdea639);
		drawClassAreaColor.put("PoiWaterFacility", 0xff84c7f7);
		drawClassAreaColor.put("PoiCemetry", 0xffdea639);
		drawClassAreaColor.put("PoiDepot", 0xffdea639);
		drawClassAreaColor.put("PoiCoastProtection", 0xffdea639);
		drawClassAreaColor.put("PoiAirportPublic", 0xffdea639);
		drawClassAreaColor.put("PoiMilitary", 0xffdea639);
		drawClassAreaColor.put("PoiAirportInternal", 0xffdea639);
		drawClassAreaColor.put("PoiTrafficSpecial", 0xffdea639);
		drawClassAreaColor.put("PoiOthers", 0xffdea639);
		drawClassAreaColor.put("PoiPlace", 0xffdea639);
		drawClassAreaColor.put("PoiInformation", 0xffdea639);
		drawClassAreaColor.put("PoiSwimming", 0xffdea639);
		drawClassAreaColor.put("PoiYouthHostel", 0xffdea639);
		drawClassAreaColor.put("PoiLandmark", 0xffdea639);
		drawClassAreaColor.put("Building", 0xff444444);
		drawClassAreaColor.put("Industry", 0xff666666);
		drawClassAreaColor.put("City", 0xffbbbbbb);
		drawClassAreaColor.put("County", 0xffdddddd);
		drawClassAreaColor.put("Green", 0xffa5e39c);
		drawClassAreaColor.put("TariffZone", 0xffdddddd);
		drawClassAreaColor.put("Track", 0xffffffff);
		drawClassAreaColor.put("Test", 0xffff00ff);

	}

	public static void setAreaDrawClassRestrictions(ArrayList<String> areaDrawClassRestrictions) {
		GISHelper.areaDrawClassRestrictions = areaDrawClassRestrictions;
	}

	public static void setLineDrawClassRestrictions(ArrayList<String> lineDrawClassRestrictions) {
		GISHelper.lineDrawClassRestrictions = lineDrawClassRestrictions;
	}

	public static boolean shouldDraw(Area area) {
		String drawClass = area.getAttributes().get("GIS_DRAW_CLASS");
		// An area without the attribute has a null draw class. It passes if no list is set, or if
		// the list itself holds null.
		return (areaDrawClassRestrictions == null) ||  areaDrawClassRestrictions.contains(drawClass);
	}

	public static boolean shouldDraw(Street street) {
		String drawClass = street.getAttributes().get("GIS_DRAW_CLASS");
		return (lineDrawClassRestrictions == null) ||  lineDrawClassRestrictions.contains(drawClass);
	}

}
