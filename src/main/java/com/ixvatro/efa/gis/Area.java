package com.ixvatro.efa.gis;

/**
 * A GIS area (building, park, POI area ...); its route is the outline.
 */
public class Area extends GISObject {
}
